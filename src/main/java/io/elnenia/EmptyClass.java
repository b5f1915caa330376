/*
 * Declares a package-private class with no fields or methods.
 */
package io.elnenia;

class EmptyClass {}
