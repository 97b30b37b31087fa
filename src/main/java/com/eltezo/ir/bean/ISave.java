/*
 * Declares argument-free save and load operations for implementing classes.
 */
package com.eltezo.ir.bean;

public interface ISave {
    public void save();

    public void load();
}
