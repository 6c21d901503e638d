/*
 * Exercises BeanConverter by round-tripping a small Customer bean graph through flat key/value
 * metadata and through a TreeNode tree. Each test builds beans with customer() or by hand, reads
 * them with getMetadata or getMetadataAsTree, writes them back with putMetadata, and compares
 * against maps built by map(). JUnit creates a new instance for each test by default, so a new
 * converter is built each time, and calls such as setPolicy, setPrefix, setLevel and the
 * registrations only affect the test that makes them.
 */
package com.raltafen.clm.beans;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class BeanConverterTest {

	/**
	 * customer() leaves this null, so the flat metadata has no color key; registeredTypesAreLeaves
	 * registers it so that it is written as a single value.
	 */
	public enum Color { RED, BLUE }

	/**
	 * putMetadata can build a value of this interface only after getImplMap maps it to Email;
	 * without that mapping the test expects a BeanConverterException.
	 */
	public interface Contact {
		String getEmail();
		void setEmail(String email);
	}

	public static class Email implements Contact {
		private String email;
		public String getEmail() { return email; }
		public void setEmail(String email) { this.email = email; }
	}

	public static class Address {
		private String city;
		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
	}

	/**
	 * putMetadata is expected to create these elements from keys such as lines[1].qty; the
	 * one-argument constructor is used by the fixtures.
	 */
	public static class Line {
		private Integer qty;
		public Line() { }
		public Line(Integer qty) { this.qty = qty; }
		public Integer getQty() { return qty; }
		public void setQty(Integer qty) { this.qty = qty; }
	}

	/**
	 * Holds every property kind the tests cover: scalars, a byte[] read back as text, an enum, a
	 * nested bean, an interface, two bean lists and a String array. lines and notes start as empty
	 * lists, so fixtures add to them without setters.
	 */
	public static class Customer {
		private String name;
		private Long id;
		private Boolean active;
		private byte[] data;
		private Color color;
		private Address address;
		private Contact contact;
		private List<Line> lines = new ArrayList<>();
		private List<Line> notes = new ArrayList<>();
		private String[] tags;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		/**
		 * The Boolean getter uses the is prefix, and the tests still expect an "active" key.
		 */
		public Boolean isActive() { return active; }
		public void setActive(Boolean active) { this.active = active; }
		public byte[] getData() { return data; }
		public void setData(byte[] data) { this.data = data; }
		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
		public Address getAddress() { return address; }
		public void setAddress(Address address) { this.address = address; }
		public Contact getContact() { return contact; }
		public void setContact(Contact contact) { this.contact = contact; }
		public List<Line> getLines() { return lines; }
		public void setLines(List<Line> lines) { this.lines = lines; }
		public List<Line> getNotes() { return notes; }
		public void setNotes(List<Line> notes) { this.notes = notes; }
		public String[] getTags() { return tags; }
		public void setTags(String[] tags) { this.tags = tags; }
	}

	/**
	 * Fixture whose flat form is the expected map in flatMetadata; color and contact stay null and
	 * produce no keys.
	 */
	private static Customer customer() {
		Customer c = new Customer();
		c.setName("Ann");
		c.setId(7L);
		c.setActive(true);
		c.setData("hi".getBytes());
		c.setAddress(new Address());
		c.getAddress().setCity("Lyon");
		c.getLines().add(new Line(1));
		c.getLines().add(new Line(2));
		c.getNotes().add(new Line(3));
		c.setTags(new String[] {"x", "y"});
		return c;
	}

	/**
	 * Turns alternating key/value arguments into a sorted TreeMap; a repeated key keeps its last
	 * value, and an odd argument count throws ArrayIndexOutOfBoundsException on i + 1.
	 */
	private static Map<String, String> map(String... keysAndValues) {
		Map<String, String> m = new TreeMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private final BeanConverter converter = new BeanConverter();

	@Test
	void flatMetadata() {
		// Nested beans are joined with dots, list and array elements get [index], and byte[] data
		// becomes its text, "hi".
		assertEquals(map("active", "true", "address.city", "Lyon", "data", "hi", "id", "7", "lines[0].qty", "1",
				"lines[1].qty", "2", "name", "Ann", "notes[0].qty", "3", "tags[0]", "x", "tags[1]", "y"),
				converter.getMetadata(customer()));
	}

	@Test
	void treeMetadataAndMap() {
		assertNull(converter.getMetadataAsTree(null));
		TreeNode tree = converter.getMetadataAsTree(customer());
		assertEquals("Customer", tree.getName());
		// The root gets one child node per list or array element, named after its property;
		// address gets no child node.
		assertEquals(List.of("lines", "lines", "notes", "tags", "tags"), tree.getChildrens().stream().map(TreeNode::getName).toList());
		// Flattening the tree must give exactly the flat metadata.
		assertEquals(converter.getMetadata(customer()), tree.toMap());
	}

	@Test
	void treeAsText() {
		Customer c = new Customer();
		c.setName("Ann");
		c.getLines().add(new Line(1));
		// The node name follows one leading space, each value follows " |  ", and each deeper
		// level adds one more leading space.
		assertEquals(" Customer\n |  name = Ann\n  lines\n  |  qty = 1\n", converter.getMetadataAsTree(c).toString());
	}

	@Test
	void putMetadataCreatesBeansElementsAndImplementations() {
		converter.getImplMap().put(Contact.class, Email.class);
		Customer c = new Customer();
		// notes starts as null here, so writing notes[0] means the list itself must also be
		// created.
		c.setNotes(null);
		converter.putMetadata(c, map("address.city", "Oslo", "lines[1].qty", "5", "notes[0].qty", "4", "tags[1]", "z", "contact.email", "a@b", "active", "false"));
		// Writing only tags[1] yields a two-element array, and the unset tags[0] reads back as "".
		// lines[1] also implies lines[0], whose qty is null and gives no key.
		assertEquals(map("active", "false", "address.city", "Oslo", "contact.email", "a@b", "lines[1].qty", "5",
				"notes[0].qty", "4", "tags[0]", "", "tags[1]", "z"), converter.getMetadata(c));
	}

	@Test
	void putMetadataFromTree() {
		Customer c = new Customer();
		converter.putMetadata(c, converter.getMetadataAsTree(customer()));
		assertEquals(converter.getMetadata(customer()), converter.getMetadata(c));
	}

	@Test
	void failedKeysFollowThePolicy() {
		// id is not a valid Long and nope is not a property, while name is valid.
		Map<String, String> m = map("id", "abc", "nope", "1", "name", "Bob");
		assertThrows(BeanConverterException.class, () -> converter.putMetadata(new Customer(), m));
		// No Contact implementation is mapped in this test, so this key fails too.
		assertThrows(BeanConverterException.class, () -> converter.putMetadata(new Customer(), map("contact.email", "a@b")));
		// Under WARN and COOL the failing keys are skipped and name is still set.
		for (BeanConverter.Policy policy : List.of(BeanConverter.Policy.WARN, BeanConverter.Policy.COOL)) {
			converter.setPolicy(policy);
			Customer c = new Customer();
			converter.putMetadata(c, m);
			assertEquals("Bob", c.getName());
		}
	}

	@Test
	void prefixIsAddedOnReadAndRemovedOnWrite() {
		// Keys read back with "p." added, and the prefix is removed from keys before they are
		// written.
		converter.setPrefix("p.");
		Customer c = new Customer();
		c.setName("Ann");
		assertEquals(map("p.name", "Ann"), converter.getMetadata(c));
		converter.putMetadata(c, map("p.address.city", "Rome"));
		assertEquals("Rome", c.getAddress().getCity());
	}

	@Test
	void levelLimitsTheDepth() {
		// 0 gives no keys, 1 keeps only Customer's own properties, and -1 removes the depth limit.
		converter.setLevel(0);
		assertEquals(map(), converter.getMetadata(customer()));
		converter.setLevel(1);
		assertFalse(converter.getMetadata(customer()).containsKey("address.city"));
		assertTrue(converter.getMetadata(customer()).containsKey("name"));
		converter.setLevel(-1);
		assertTrue(converter.getMetadata(customer()).containsKey("address.city"));
	}

	@Test
	void registeredTypesAreLeaves() {
		// Once registered, color and address are each written as one key, and the editor rebuilds
		// Address from its city.
		converter.registerEnum(Color.class);
		converter.registerCustomEditor(Address.class, new PropertyEditorSupport() {
			@Override
			public String getAsText() { return ((Address) getValue()).getCity(); }
			@Override
			public void setAsText(String text) { Address a = new Address(); a.setCity(text); setValue(a); }
		});
		Customer c = new Customer();
		c.setColor(Color.BLUE);
		c.setAddress(new Address());
		c.getAddress().setCity("Nice");
		assertEquals(map("address", "Nice", "color", "BLUE"), converter.getMetadata(c));
		Customer back = new Customer();
		converter.putMetadata(back, map("address", "Nice", "color", "BLUE"));
		assertEquals(Color.BLUE, back.getColor());
		assertEquals("Nice", back.getAddress().getCity());
	}

	@Test
	void ignoredProperties() {
		converter.addIgnoreProperty("address");
		int size = converter.getIgnoreProperties().size();
		// An empty name is not added, so the size stays the same.
		converter.addIgnoreProperty("");
		assertEquals(size, converter.getIgnoreProperties().size());
		assertFalse(converter.getMetadata(customer()).containsKey("address.city"));
	}
}
