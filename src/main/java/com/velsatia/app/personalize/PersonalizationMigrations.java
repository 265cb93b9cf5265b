/*
 * Declares an empty class with no fields or methods.
 */
package com.velsatia.app.personalize;

public class PersonalizationMigrations {
}
