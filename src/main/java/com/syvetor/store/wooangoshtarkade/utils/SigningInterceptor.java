/*
 * Declares an empty public class that has no members of its own.
 */
package com.syvetor.store.wooangoshtarkade.utils;

public class SigningInterceptor {
}
