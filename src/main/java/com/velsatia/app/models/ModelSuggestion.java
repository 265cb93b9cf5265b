/*
 * Empty class with no fields or methods, so it holds no data.
 */
package com.velsatia.app.models;

public class ModelSuggestion {

}
