/*
 * Gson TypeToken whose type reads a stored shown-history list back as List<String>.
 */
package com.dorrevik.widget;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class ShownIdListToken extends TypeToken<List<String>> {
}
