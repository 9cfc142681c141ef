/*
 * Holds one stored translation as HistoryDao reads and writes it: the source phrase, the source
 * and target language codes, both translated texts and the insert date. It carries that data
 * between the database, the list adapter and the activity listener.
 */
package cyneren.translator.history;

import java.io.Serializable;

public class History implements Serializable{

	private String srcPhrase;
	private int fromLang;
	private int toLang;
	private int languagePosition;
	/**
	 * Set from the translations table's id column, not the history table's.
	 * HistoryDao.updateTranslation uses it to pick the row to overwrite.
	 */
	private long historyId;
	private String googleTranslation;
	private String byuTranslation;
	/**
	 * Text that HistoryDao formats at insert time, such as "2026-12-16 14:03:34.000", not a parsed
	 * date.
	 */
	private String date;
	
	public History() {
		super();
	}

	public String getSrcPhrase() {
		return srcPhrase;
	}

	public void setSrcPhrase(String srcPhrase) {
		this.srcPhrase = srcPhrase;
	}

	public int getFrom() {
		return fromLang;
	}

	public void setFrom(int fromLang) {
		this.fromLang = fromLang;
	}

	public int getTo() {
		return toLang;
	}

	public void setTo(int toLang) {
		this.toLang = toLang;
	}
	
	public int getLanguagePosition() {
		return languagePosition;
	}
	
	public void setLanguagePosition(int languagePosition) {
		this.languagePosition = languagePosition;
	}

	public long getHistoryId() {
		return historyId;
	}

	public void setHistoryId(long historyId) {
		this.historyId = historyId;
	}

	public String getGoogleTranslation() {
		return googleTranslation;
	}

	public void setGoogleTranslation(String googleTranslation) {
		this.googleTranslation = googleTranslation;
	}

	public String getByuTranslation() {
		return byuTranslation;
	}

	public void setByuTranslation(String byuTranslation) {
		this.byuTranslation = byuTranslation;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

}
