/*
 * Declares an empty public class with no fields, constructors or methods of its own.
 */
package com.syvetor.store.wooangoshtarkade.utils;

public class OkHttpOAuthConsumer {
}
