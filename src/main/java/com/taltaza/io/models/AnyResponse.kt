/*
 * Declares an empty class with no properties, methods or state.
 */
package com.taltaza.io.models

class AnyResponse
