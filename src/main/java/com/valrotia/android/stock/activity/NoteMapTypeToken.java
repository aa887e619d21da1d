/*
 * Subclassing Gson's TypeToken records the generic type HashMap<String, StockNote> for
 * deserializing note maps.
 */
package com.valrotia.android.stock.activity;

import com.valrotia.android.stock.model.StockNote;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class NoteMapTypeToken extends TypeToken<HashMap<String, StockNote>> {
	
	NoteMapTypeToken(StockNoteListActivity ctx) { }
}
