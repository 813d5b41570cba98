/*
 * Gson TypeToken for List<String>, used by markHistory when reading the shown-history list.
 */
package com.dorrevik.widget;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class ShownIdListTypeToken extends TypeToken<List<String>> {
}
