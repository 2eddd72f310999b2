/*
 * Has no fields, so an instance signals only by its type.
 */
package com.telrilio.parent.event

class LoginEvent
