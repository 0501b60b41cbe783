/*
 * Mutable holder for two related strings, kept in public fields.
 */
package com.garnera.superwordsearch;

public class NamePair {
    public String first;
    public String second;

    public NamePair(String first, String second){
        this.first = first;
        this.second = second;
    }
}
