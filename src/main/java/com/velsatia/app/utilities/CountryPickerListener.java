/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package com.velsatia.app.utilities;

public interface CountryPickerListener {
}
