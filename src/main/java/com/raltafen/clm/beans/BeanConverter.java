/*
 * Turns an object graph into text key-value pairs keyed by property path, and writes such pairs
 * back onto an object. Reading walks properties recursively through one shared Spring
 * BeanWrapperImpl. A value whose type has a registered property editor becomes a text leaf, arrays
 * and collections are visited element by element, and other beans are descended into up to a depth
 * limit. Writing creates missing intermediate objects, collection elements and array slots, then
 * sets each property from text through the same editors. The walk keeps its position in instance
 * fields and rewraps the shared wrapper after every step, so calls on one instance must not
 * overlap.
 */
package com.raltafen.clm.beans;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorSupport;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanInstantiationException;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.NotReadablePropertyException;
import org.springframework.beans.NotWritablePropertyException;
import org.springframework.beans.NullValueInNestedPathException;
import org.springframework.beans.PropertyAccessorUtils;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.propertyeditors.ByteArrayPropertyEditor;
import org.springframework.beans.propertyeditors.CustomBooleanEditor;
import org.springframework.beans.propertyeditors.CustomNumberEditor;
import org.springframework.core.CollectionFactory;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.StringUtils;

public class BeanConverter {

	private Logger logger = LogManager.getLogger(BeanConverter.class);
	public static final String EMPTY_STRING ="";

	/**
	 * STRICT rethrows write errors, WARN logs them and COOL drops them; see handleException.
	 */
	public enum Policy{
		STRICT, WARN, COOL
	}
	/**
	 * Concrete classes that createInstance uses for interfaces and anonymous classes; callers fill
	 * it through getImplMap.
	 */
	private final Map<Class<?>, Class<?>> implMap = new HashMap<>();
	/**
	 * Property names skipped while reading; the constructor adds class, declaringClass and
	 * metadata.
	 */
	private final List<String> ignoreProperties = new ArrayList<>();
	private BeanWrapperImpl beanWrapperImpl = new BeanWrapperImpl();
	/**
	 * Added in front of every key on read, and cut from the front of every key on write.
	 */
	private String prefix = EMPTY_STRING;

	private Policy policy = Policy.STRICT;

	/**
	 * Maximum recursion depth for beans without an editor; -1 removes the limit, and 0 makes a
	 * root bean without an editor yield no entries.
	 */
	private int level = 10;
	/**
	 * Selects whether leaves go into TreeNode metadata or into the flat metadata map.
	 */
	private boolean treeMode = false;
	/**
	 * Walk position: each recursive call saves these four and restores them after visiting a
	 * child.
	 */
	private String currentPath;
	private Object currentObject;
	private TreeNode currentNode;
	private int currentLevel;
	private Map<String, String> metadata;

	public BeanConverter() {
		// The registered editors decide which types are leaves, so a byte array becomes one text
		// value rather than one entry per element.
		beanWrapperImpl.registerCustomEditor(byte[].class,	new ByteArrayPropertyEditor());
		// With allowEmpty set to true, empty text converts to null instead of failing.
		beanWrapperImpl.registerCustomEditor(Integer.class, new CustomNumberEditor(Integer.class, true));
		beanWrapperImpl.registerCustomEditor(Long.class, new CustomNumberEditor(Long.class, true));
		beanWrapperImpl.registerCustomEditor(Boolean.class, new CustomBooleanEditor(true));
		// Strings pass through unchanged, and having an editor also makes every String a leaf.
		beanWrapperImpl.registerCustomEditor(String.class, new PropertyEditorSupport() {
			@Override
			public void setAsText(String text) {
				setValue(text);
			}
		});
		ignoreProperties.addAll(Arrays.asList("class", "declaringClass", "metadata"));
	}

	public void registerCustomEditor(Class<?> clazz , PropertyEditor editor) {
		beanWrapperImpl.registerCustomEditor(clazz, editor);
	}

	@SuppressWarnings("rawtypes")
	public void registerEnum(Class<? extends Enum> enumType) {
		beanWrapperImpl.registerCustomEditor(enumType, new EnumPropertyEditor(enumType));
	}

	public TreeNode getMetadataAsTree(Object object) {
		if (object == null) {
			return null;
		}
		// In tree mode, leaves of the root and of its plain nested beans go into this node, while
		// collection elements become child nodes.
		treeMode=true;
		currentNode = new TreeNode(object.getClass().getSimpleName());
		currentPath ="";
		currentObject = object;
		currentLevel = 0;
		computeMetaData();
		return this.currentNode;
	}

	public Map<String, String> getMetadata(Object object) {
		treeMode=false;
		currentNode = new TreeNode(object.getClass().getSimpleName());
		currentPath ="";
		currentObject = object;
		currentLevel = 0;
		// Sorted by key because it is a TreeMap; with no prefix, keys look like lines[0].amount.
		metadata = new TreeMap<>();
		computeMetaData();
		return this.metadata;
	}

	/**
	 * Walks the current object recursively: values with a registered editor are
	 * stored as text, other beans are descended into property by property.
	 */
	@SuppressWarnings("rawtypes")
	private void computeMetaData() {
		// These locals snapshot the walk state so the recursion below can restore it.
		Object currentObjectTmp = currentObject;
		String currentPathTmp = currentPath;
		TreeNode currentNodeTmp = currentNode;
		int currentLevelTmp = currentLevel;
		beanWrapperImpl.setWrappedInstance(currentObject);
		// Looks up an editor for the runtime type of the value itself; a hit makes it a leaf
		// stored under the path built so far, which for the root is the prefix alone.
		PropertyEditor p = beanWrapperImpl.findCustomEditor(currentObject.getClass(), EMPTY_STRING);
		if (p != null) {
			p.setValue(currentObject);
			if(treeMode) {
				currentNode.getMetadata().put(this.prefix +currentPath, p.getAsText());
			} else {
				metadata.put(this.prefix +currentPath, p.getAsText());
			}
		} else {
			// The depth check comes after the editor check, so leaves at the limit are still
			// recorded.
			if(level!=-1){
				if(currentLevel >= level){
					return;
				}
			}
			// Descriptors come from the currently wrapped instance; rewrapping after each child
			// keeps this pointing at the right object.
			for (PropertyDescriptor descriptor : beanWrapperImpl.getPropertyDescriptors()) {
				if(!ignoreProperties.contains(descriptor.getName())) {
					if (isMultipleProperty(descriptor)) {
						boolean stop = false;
						int i = 0;
						// iterate indexes until the wrapper reports an out-of-range index
						while (!stop) {
							try {
								// Any BeansException, such as an index past the end, ends the
								// loop.
								Object value = beanWrapperImpl.getPropertyValue(descriptor.getName() + "[" + i + "]");
								// Null elements are skipped but still advance i, so flat keys keep
								// their real index.
								if (value != null) {
									if(!ignoreProperties.contains(descriptor.getName())) {
										if(treeMode) {
											// Each element becomes a child named after the
											// property; the path restarts empty so its keys are
											// relative to that child, and TreeNode.toMap rebuilds
											// the index from the order of the children.
											TreeNode newNode = new TreeNode(descriptor.getName());
											currentNode.getChildrens().add(newNode);
											currentPath ="";
											currentNode = newNode;
										}else {
											// Example: path order, property lines and i = 1 give
											// order.lines[1].
											currentPath = (StringUtils.hasLength(currentPath) ? currentPath + "." : currentPath) + descriptor.getName() + "[" + i + "]";
										}
										currentObject=value;
										currentLevel++;
										computeMetaData();
										currentLevel--;
										currentObject=currentObjectTmp;
										// The recursion rewrapped the shared wrapper around the
										// element; without this the next index would be read from
										// the element.
										beanWrapperImpl.setWrappedInstance(currentObject);
										this.currentPath = currentPathTmp;
										currentNode = currentNodeTmp;
									}
								}
								i++;
							} catch (BeansException e) {
								stop = true;
							}
						}
					} else {
						Object value=null;
						try {
							value = beanWrapperImpl.getPropertyValue(descriptor.getName());
						}catch (NotReadablePropertyException r) {
							try {
								// JavaBeans accepts an is getter only for primitive boolean, so a
								// Boolean property read through isX() ends up here and is called
								// directly.
								Method m = currentObject.getClass().getMethod("is"+StringUtils.capitalize(descriptor.getName()));
								value = m.invoke(currentObject);
							} catch (InvocationTargetException | NoSuchMethodException
									| IllegalAccessException e) {
								// no usable "is" getter either: the property is skipped
							}
						}
						if (value != null) {
							// Plain nested beans keep the current node and extend the dotted path;
							// for example, customer then address gives customer.address.
							this.currentPath = !StringUtils.hasLength(currentPath) ? descriptor.getName() : currentPath + "." + descriptor.getName();
							currentObject = value;
							currentLevel++;
							computeMetaData();
							currentLevel--;
						}
					}
				}
				// Runs for every descriptor, ignored ones included, and undoes whatever the branch
				// above changed.
				currentObject=currentObjectTmp;
				this.currentPath = currentPathTmp;
				currentNode = currentNodeTmp;
				currentLevel = currentLevelTmp;
				beanWrapperImpl.setWrappedInstance(currentObject);
			}

		}
	}

	@SuppressWarnings("rawtypes")
	private boolean isMultipleProperty(PropertyDescriptor descriptor) {
		// An editor for the declared type takes precedence, which keeps byte[] a leaf.
		return beanWrapperImpl.findCustomEditor(descriptor.getPropertyType(), null) == null
		&& (descriptor.getPropertyType().isArray()
				|| Collection.class.isAssignableFrom(descriptor.getPropertyType()));
	}

	public void putMetadata(Object o, Map<String, String> metadata) {
		// Existing keys show which paths already resolve, so only the other keys need missing
		// objects created first.
		Map<String, String> objectMetadata = getMetadata(o);
		for(Map.Entry<String, String> entry : metadata.entrySet()) {
			// A key no longer than the prefix carries no property path and is skipped.
			if(entry.getKey().length() > getPrefix().length()) {
				try {
					// Removes as many leading characters as the prefix has; for example, prefix x.
					// and key x.name give name.
					String entryKey = entry.getKey().substring(getPrefix().length());
					if(!objectMetadata.containsKey(entryKey)) {
						populateNullProperties(o, entryKey);
					}
					// populateNullProperties rewraps the wrapper around nested objects, so the
					// root is wrapped again before setting.
					beanWrapperImpl.setWrappedInstance(o);
					// The text goes through the registered editors; for example, "12" becomes an
					// Integer for an Integer property.
					beanWrapperImpl.setPropertyValue(entryKey, entry.getValue());
				}catch(NotWritablePropertyException | TypeMismatchException nwp) {
					// Wrapped with the error id, the class name and the full key, then handled
					// according to the policy.
					handleException(new BeanConverterException("DMP1_BEAN_000", nwp, o.getClass().getName(), entry.getKey()));
				}catch(BeanConverterException e) {
					handleException(e);
				}
			}
		}
	}

	public void putMetadata(Object o, TreeNode metadata) {
		putMetadata(o, metadata.toMap());
	}

	/**
	 * Works one path segment at a time and recurses into the nested value with the rest of the
	 * key; for address.city with address null, the type of the address field is instantiated and
	 * set, then city is handled on that new object.
	 */
	private void populateNullProperties(Object o, String entryKey) throws BeanConverterException {
		try {
			beanWrapperImpl.setWrappedInstance(o);
			// The separator search skips dots inside brackets.
			int pos = PropertyAccessorUtils.getFirstNestedPropertySeparatorIndex(entryKey);
			if (pos > -1) {
				String prop = entryKey.substring(0, pos);
				// For an indexed segment such as lines[2], the element is made to exist first,
				// then the rest of the key is applied to it.
				if(prop.contains("[")) {
					growIfNecessary(prop);
					Object value = beanWrapperImpl.getPropertyValue(prop);
					populateNullProperties(value, entryKey.substring(pos + 1));
				}else {
					Object value = beanWrapperImpl.getPropertyValue(prop);
					if (value == null) {
						Field field = null;
						try {
							field = findField(o.getClass(), prop);
						}catch (NoSuchFieldException f) {
							// Falls back to the lower-cased name, so a property URL can be backed
							// by a field url.
							field = findField(o.getClass(), prop.toLowerCase());
						}
						value = createInstance(field.getType());
						beanWrapperImpl.setPropertyValue(prop, value);
					}
					populateNullProperties(value, entryKey.substring(pos + 1));
				}
			}else {
				// A final indexed segment only needs its slot to exist, because the caller sets
				// the value.
				if(entryKey.contains("[")) {
					growIfNecessary(entryKey);
				}
			}
		}catch(Exception e) {
			// Every failure, including a type that cannot be created, surfaces as one
			// BeanConverterException.
			throw new BeanConverterException("DMP1_BEAN_000", e, o.getClass().getName(), entryKey);
		}
	}

	@SuppressWarnings("rawtypes")
	private void growIfNecessary(String prop) {
		// For lines[2], index becomes 2 and prop becomes lines.
		String index = prop.split("\\[")[1].replaceAll("\\]", "");
		prop = prop.split("\\[")[0];
		PropertyDescriptor pd = beanWrapperImpl.getPropertyDescriptor(prop);
		if (Collection.class.isAssignableFrom(pd.getPropertyType())) {
			// A null collection is replaced by an empty one of the property's type.
			if (beanWrapperImpl.getPropertyValue(prop) == null) {
				// CollectionFactory picks an implementation for the declared collection type.
				beanWrapperImpl.setPropertyValue(prop, CollectionFactory.createCollection(pd.getPropertyType(), 0));
			}
			// Properties that are neither collections nor arrays are left unchanged.
			growCollectionIfNecessary((Collection) beanWrapperImpl.getPropertyValue(prop),
					Integer.parseInt(index), prop, pd, 0);
		}
		else if (pd.getPropertyType().isArray()) {
			Object value = beanWrapperImpl.getPropertyValue(prop);
			growArrayIfNecessary(pd.getPropertyType().getComponentType(), value,	Integer.parseInt(index), prop);
		}
	}

	/**
	 * Example: length 2 and index 4 give a new array of length 5 whose slots 2 to 4 hold fresh
	 * instances; an index below the length returns the array unchanged.
	 */
	private Object growArrayIfNecessary(Class<?> clazz, Object array, int index, String name) {
		try {
			int arrayLength = (array == null ? 0 : Array.getLength(array));
			if (index < arrayLength) {
				return array;
			}
			else {
				Object newArray = Array.newInstance(clazz, index + 1);
				if (array != null) {
					System.arraycopy(array, 0, newArray, 0, arrayLength);
				}
				for (int i = arrayLength; i < Array.getLength(newArray); i++) {
					Array.set(newArray, i, createInstance(clazz));
				}
				// The new array replaces the old one on the property, so later path lookups see
				// it.
				beanWrapperImpl.setPropertyValue(name, newArray);
				return newArray;
			}
		}
		catch (Exception ex) {
			throw new NullValueInNestedPathException(beanWrapperImpl.getRootClass(), beanWrapperImpl.getNestedPath() + name,
					"Could not instantiate property type [" + clazz.getName() + "] to auto-grow nested property path: " + ex);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void growCollectionIfNecessary(Collection coll, int index, String name, PropertyDescriptor pd, int startIndex) {

		if (index >= coll.size()) {
			// The element type comes from the getter's generic return type; when it cannot be
			// resolved, nothing is added.
			Class<?> elementType = GenericTypeResolver.resolveReturnTypeArgument(pd.getReadMethod(), Collection.class);
			if (elementType != null) {
				int currentSize = coll.size();
				// Appends until the size is index + 1; for example, size 1 and index 3 add three
				// elements.
				for (int i = currentSize; i < index + 1; i++) {
					try {
						coll.add(createInstance(elementType));
					}
					catch (Exception ex) {
						throw new NullValueInNestedPathException(beanWrapperImpl.getRootClass(), beanWrapperImpl.getNestedPath() + name,
								"Could not instantiate property type [" + elementType.getName() + "] to auto-grow nested property path: " + ex);
					}
				}
			}
		}
	}

	/**
	 * Other classes need an accessible no-arg constructor, while interfaces and anonymous classes
	 * need an implMap entry.
	 */
	private Object createInstance(Class<?> clazz) throws Exception {
		if(!clazz.isInterface() && !clazz.isAnonymousClass()) {
			return clazz.newInstance();
		}else {
			Class<?> impl = implMap.get(clazz);
			if(impl!=null) {
				return impl.newInstance();
			}else {
				throw new BeanInstantiationException(clazz, "is not instanciable");
			}
		}

	}

	/**
	 * Returns the live map, so entries put into it take effect on later writes.
	 */
	public Map<Class<?>, Class<?>> getImplMap() {
		return implMap;
	}

	/**
	 * Returns the live list, so changes affect later reads.
	 */
	public List<String> getIgnoreProperties() {
		return ignoreProperties;
	}

	public void addIgnoreProperty(String ignoreProperty) {
		// Null or empty names are not added.
		if(!StringUtils.isEmpty(ignoreProperty)) {
			ignoreProperties.add(ignoreProperty);
		}
	}
	/**
	 * Searches the declared fields of the class, then of each superclass, so private inherited
	 * fields are found.
	 */
	private Field findField(Class<?> clazz, String fieldName) throws Exception {
		try {
			return clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			if (clazz.getSuperclass() != null) {
				return findField(clazz.getSuperclass(), fieldName);
			}
			throw new NoSuchFieldException(fieldName);
		}
	}


	public String getPrefix() {
		// A null prefix reads as empty here, so putMetadata then strips nothing.
		if(prefix == null) {
			prefix=EMPTY_STRING;
		}
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	private void handleException(BeanConverterException e) {
		// STRICT falls through to the default branch and rethrows.
		switch (policy) {
		case WARN:
			logger.warn(e.getMessage(),e);
			break;
		case COOL:
			break;
		default:
			throw e;
		}
	}

	@SuppressWarnings({ "hiding", "serial", "rawtypes" })
	private class EnumPropertyEditor extends PropertyEditorSupport {

		private final Class<? extends Enum> targetType;

		public EnumPropertyEditor(Class<? extends Enum> targetType) {
			this.targetType = targetType;
		}


		@SuppressWarnings("unchecked")
		@Override
		public void setAsText(String s) throws IllegalArgumentException {
			// Needs the exact constant name; any other text throws IllegalArgumentException.
			setValue(Enum.valueOf(targetType, s));
		}

		@Override
		public String getAsText() {
			return ((Enum<?>) getValue()).name();
		}
	}

	/**
	 * A value of -1 disables the depth limit in computeMetaData.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
}
