/*
 * A contract for objects that carry a string id that can be read and replaced.
 */
package com.norravo.base;

public interface Publishable {

    String getId();

    void setId(String id);
}
