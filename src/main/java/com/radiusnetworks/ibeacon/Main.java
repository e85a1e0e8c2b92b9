/*
 * Declares an empty class with no members or behaviour.
 */
package com.radiusnetworks.ibeacon;

public class Main {

}
