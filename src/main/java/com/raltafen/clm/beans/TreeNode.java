/*
 * Holds one named node of a property tree, with its own text metadata and an ordered list of child
 * nodes, both created on first access. toMap flattens the tree into dotted, indexed paths by
 * recursing through putMetadata, and print renders the tree as indented text.
 */
package com.raltafen.clm.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TreeNode implements Metadatable {

	private String name;
	private Map<String,String> metadata;
	/**
	 * Children with the same name stand for successive elements of one indexed property.
	 */
	private List<TreeNode> childrens;


	public TreeNode(String name) {
		this.name=name;
	}

	public String getName() {
		return name;
	}

	public List<TreeNode> getChildrens() {
		// Created on first call, so a node without children still returns an empty mutable list.
		if(childrens==null) {
			childrens = new ArrayList<>();
		}
		return childrens;
	}

	@Override
	public Map<String, String> getMetadata() {
		if(metadata==null) {
			metadata = new TreeMap<>();
		}
		return metadata;
	}

	/**
	 * The index counter runs per child name. For example, children lines, lines, notes give
	 * lines[0], lines[1], notes[0].
	 */
	public Map<String, String> toMap(){
		// The node's own metadata keys are copied without any path in front.
		TreeMap<String, String> res = new TreeMap<>(this.getMetadata());
		Map<String, Integer> counters = new HashMap<>();
		this.getChildrens().forEach(e -> e.putMetadata(res, String.format("%s[%d]", e.getName(), counters.merge(e.getName(), 1, Integer::sum) - 1)));
		return res;
	}

	public void putMetadata(Map<String, String> res, String path) {
		// Path "lines[0]" with key "amount" gives "lines[0].amount"; an empty key gives the path alone.
		this.getMetadata().entrySet().forEach(e -> res.put(e.getKey().isEmpty() ? path : path.concat(".").concat(e.getKey()), e.getValue()));
		Map<String, Integer> counters = new HashMap<>();
		// Each child's keys get this node's path in front, as in lines[0].notes[1].text.
		this.getChildrens().forEach(e -> e.putMetadata(res, path.concat(".").concat(String.format("%s[%d]", e.getName(), counters.merge(e.getName(), 1, Integer::sum) - 1))));
	}

	@Override
	public String toString() {
		return this.print(0,1);
	}

	/**
	 * level is the indent before the bar of metadata lines and spaces is the indent before the
	 * name; children are printed with (spaces, spaces + 1), so each depth adds one space.
	 */
	public String print(int level, int spaces) {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<spaces; i++) sb.append(" ");
		sb.append(this.name).append("\n");
		for(String key : this.getMetadata().keySet()) {
			for(int j=0;j<level;j++) sb.append(" ");
			sb.append(" | ");
			for(int j=level;j<spaces;j++) sb.append(" ");
			// Reading the field directly works because getMetadata above has already created it.
			sb.append(key).append(" = ").append(metadata.get(key)).append("\n");
		}
		for(TreeNode c : this.getChildrens()) {
			sb.append(c.print(spaces, spaces+1));
		}
		return sb.toString();
	}
}
