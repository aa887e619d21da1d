package com.valrotia.android.stock.activity;

import com.valrotia.android.stock.model.StockNote;

import d.a.c.x.a;

import java.util.HashMap;

/**
 * Type token for deserialising a HashMap of String to StockNote.
 */
class NoteMapTypeToken extends a<HashMap<String, StockNote>> {
	
	NoteMapTypeToken(StockNoteListActivity ctx) { }
}
