/*
 * Carries one result between Android components as a Parcelable. writeToParcel flattens the fields
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order, so the two must change together. The one-letter event and term codes travel as
 * one-character strings and become display text through getEventLabel, getTrendLabel and
 * getTermLabel. The setters for trend, period and status store "0" in place of null.
 */
package com.valrotia.android.stock.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.valrotia.android.stock.ReferenceData;

public class DtiResult implements Parcelable {

	private String id, headline, summary, date, source, category, status, stockName, detail, trend, period;
	private int rank;
	private char eventType, termType;
	private Double score;

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A read out of turn would shift
	 * every later value into the wrong field.
	 */
	public DtiResult(Parcel in) {
		id = in.readString();
		stockName = in.readString();
		headline = in.readString();
		score = in.readDouble();
		summary = in.readString();
		detail = in.readString();
		rank = in.readInt();
		date = in.readString();
		source = in.readString();
		category = in.readString();
		status = in.readString();
		trend = in.readString();
		period = in.readString();
		// charAt(0) recovers the single char that writeToParcel wrote with Character.toString.
		eventType = in.readString().charAt(0);
		termType = in.readString().charAt(0);
	}

	public String getHeadline() { return headline; }
	public Double getScore() { return score; }
	public String getId() { return id; }
	/**
	 * Looks up key in whatever ReferenceData.getCountryInfo returns for this result's summary, and
	 * casts the value found to String.
	 */
	public String lookup(String key) { return (String) ReferenceData.getCountryInfo(getSummary()).get(key); }
	public String getSummary() { return summary; }
	public String getDate() { return date; }
	public String getSource() { return source; }
	public String getCategory() { return category; }
	public String getTrend() { return trend; }
	public String getPeriod() { return period; }
	public char getEventType() { return eventType; }
	public String getEventLabel() {
		if (eventType == 'L') {
			return "Bullish Event";
		} else {
			return "Bearish Event";
		}
	}
	/**
	 * Applies the same 'L' test on eventType as getEventLabel, giving the shorter word.
	 */
	public String getTrendLabel() {
		if (eventType == 'L') {
			return "Bullish";
		} else {
			return "Bearish";
		}
	}
	public String getTermLabel() {
		// Each label includes its article; for example, 'I' gives "an Intermediate-Term". Any
		// other code gives the empty string.
		if (termType == 'S') {
			return "a Short-Term";
		} else if (termType == 'I') {
			return "an Intermediate-Term";
		} else if (termType == 'L') {
			return "a Long-Term";
		} else {
			return "";
		}
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setTrend(String inString) {
		// After this setter runs, trend holds "0" rather than null, so later reads get a string.
		if (inString == null) {
			this.trend = "0";
		} else {
			this.trend = inString;
		}
	}

	public void setPeriod(String inString) {
		if (inString == null) {
			this.period = "0";
		} else {
			this.period = inString;
		}
	}

	public void setEventType(char inString) {
		this.eventType = inString;
	}

	public void setTermType(char inString) {
		this.termType = inString;
	}

	public void setStatus(String inString) {
		if (inString == null) {
			this.status = "0";
		} else {
			this.status = inString;
		}
	}

	/**
	 * Sets nothing; callers fill the fields through the setters.
	 */
	public DtiResult() {
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the contents flag is 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order is the layout that the Parcel constructor reads back field by field.
		out.writeString(id);
		out.writeString(stockName);
		out.writeString(headline);
		out.writeDouble(score);
		out.writeString(summary);
		out.writeString(detail);
		out.writeInt(rank);
		out.writeString(date);
		out.writeString(source);
		out.writeString(category);
		out.writeString(status);
		out.writeString(trend);
		out.writeString(period);
		// Each char goes out as a one-character string, and the Parcel constructor reads it back
		// with charAt(0).
		out.writeString(Character.toString(eventType));
		out.writeString(Character.toString(termType));
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel. newArray only
	 * allocates an empty typed array.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public DtiResult createFromParcel(Parcel in) {
			return new DtiResult(in);
		}

		public DtiResult[] newArray(int size) {
			return new DtiResult[size];
		}
	};
}
