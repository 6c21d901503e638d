/*
 * Declares read access to a string-to-string metadata map, which TreeNode implements.
 */
package com.raltafen.clm.beans;

import java.util.Map;

public interface Metadatable {

	public Map<String, String> getMetadata();
}
