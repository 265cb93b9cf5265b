/*
 * Declares an empty class with no fields or methods.
 */
package com.velsatia.app.utilities.notification;

public class NotificationProvider {
}
