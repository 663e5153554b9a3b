/*
 * Mutable holder for a primary and a secondary string, both null until assigned.
 */
package com.welvilin.stopmotionstudio.painter;

public class LabelPair {

    public String primary;
    public String secondary;

    public LabelPair() {

    }

}
