package com.ralbeza.applocker.Utils;

/**
 * An app picked in the lock list. It is only an element type for now: no member of it is used.
 */
public class CheckedItems {
}
