/*
 * Collects the parsed detail of one stock: code, name, market, sector, a halt flag, and many lists
 * of rows, options, categories, notes and lookup groups filled one item at a time by add methods.
 * The list fields start empty, and their getters return the live lists. getBoardLots turns the
 * numeric CategoryNode items into LotType entries, with fixed names for known codes, and filters
 * them by the codes allowed in BrokerConfig.tradeOptions.
 */
package com.valrotia.android.stock.model;

import com.valrotia.android.stock.BrokerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockDetail2 {

	private String stockCode;

	private String stockName;

	private boolean halted;

	private List<StockFlags> rows = new ArrayList<StockFlags>();

	private List<OptionItem> details = new ArrayList<OptionItem>();

	private List<String> flags = new ArrayList<String>();

	private List<String> headers = new ArrayList<String>();

	private List<CategoryNode> items = new ArrayList<CategoryNode>();

	private List<String> categories = new ArrayList<String>();	

	private String priceType;

	private List<String> sectorNames = new ArrayList<String>();

	private List<String> warnings = new ArrayList<String>();

	private List<String> notes = new ArrayList<String>();

	private List<String> notices = new ArrayList<String>();

	private String sector;

	private String marketCode;

	private List<String> tags = new ArrayList<String>();

	private List<String> refs = new ArrayList<String>();

	private List<String> links = new ArrayList<String>();

	private List<OptionItem> entries = new ArrayList<OptionItem>();

	private List<LotType> boardLots = new ArrayList<LotType>();

	/**
	 * Keyed by type through putGroup; putting an existing type replaces its entry.
	 */
	private Map<String,LookupEntry> groups = new HashMap<String,LookupEntry>();

	public void addSectorName(String sectorName) {
		this.sectorNames.add(sectorName);
	}

	public String getMarketCode() {
		return this.marketCode;
	}

	public void setMarketCode(String marketCode) {
		this.marketCode = marketCode;
	}

	public void addWarning(String warning) {
		this.warnings.add(warning);
	}

	public void setPriceType(String priceType) {
		this.priceType = priceType;
	}

	public void addDetail(OptionItem detailEntity) {
		this.details.add(detailEntity);
	}

	public void setStockCode(String stockCode) {
		this.stockCode= stockCode;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public void addEntry(OptionItem operatorEntity) {
		this.entries.add(operatorEntity);
	}

	public void addRef(String ref) {
		this.refs.add(ref);
	}

	public void addItem(CategoryNode categoryEntity) {
		this.items.add(categoryEntity);
	}

	public void setHalted(boolean halted) {
		this.halted = halted;
	}

	public void addRow(StockFlags stockEntity) {
		this.rows.add(stockEntity);
	}

	public void addLink(String string) {
		this.links.add(string);
	}

	public void addNotice(String notice) {
		this.notices.add(notice);
	}

	public void addNote(String note) {
		this.notes.add(note);
	}

	public void addFlag(String label) {
		this.flags.add(label);
	}

	/**
	 * Replaces the list reference, so later addHeader calls add into the caller's list; passing
	 * null makes addHeader throw.
	 */
	public void setHeaders(List<String> headers) {
		this.headers= headers;
	}

	public void addHeader(String header) {
		this.headers.add(header);
	}

	public void addTag(String description) {
		this.tags.add(description);
	}

	public String getStockName() {
		return this.stockName;
	}

	public List<CategoryNode> getItems() {
		return this.items;
	}

	public List<OptionItem> getDetails() {
		return this.details;
	}

	public List<String> getHeaders() {
		return this.headers;
	}

	public void addCategory(String category) {
		this.categories.add(category);
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public List<OptionItem> getEntries() {
		return this.entries;
	}

	public List<String> getRefs() {
		return refs;
	}

	public List<String> getLinks() {
		return links;
	}

	public String getSector() {
		return sector;
	}

	public List<String> getNotes() {
		return notes;
	}

	public List<StockFlags> getRows() {
		return rows;
	}

	public List<String> getNotices() {
		return notices;
	}

	public String getStockCode() {
		return this.stockCode;
	}

	public List<String> getFlags() {
		return this.flags;
	}

	public String getPriceType() {
		return this.priceType;
	}

	public List<String> getTags() {
		return this.tags;
	}

	public List<String> getCategories() {
		return this.categories;
	}

	public boolean isHalted() {
		return this.halted;
	}

	public Map<String,LookupEntry> getGroups() {
		return this.groups;
	}

	public void putGroup(String type, LookupEntry code) {
		this.groups.put(type, code);
	}

	public List<LotType> getBoardLots() {

		this.boardLots.clear();
		
		// allowedCodes is read fresh on each call, and a new result list is built and returned
		// every time.
		ArrayList<String> allowedCodes = BrokerConfig.tradeOptions.getFilterShowMarket();

		List<LotType> boardLotList = new ArrayList<LotType>();

		for (int i = 0; i < this.items.size(); i++) {

			CategoryNode ce = this.items.get(i);

			// Codes must parse as integers: a non-numeric or null code throws
			// NumberFormatException and aborts the whole list. Codes of 1000 and above are
			// dropped.
			if (Integer.parseInt(ce.getCode()) < 1000) {

				LotType lt = new LotType();
				lt.setCode(ce.getCode());

				if (ce.getCode().equals("10")) {

					lt.setName("Normal Board Lot");
					lt.setChineseName("整股");
					lt.setDescription("");

				} else if (ce.getCode().equals("15")) {

					// marketCode is only read for code 15, where a null market throws; PH and PHD
					// get "Odd Lot" instead of "Normal Odd Lot".
					if (this.marketCode.equalsIgnoreCase("PH")
							|| this.marketCode.equalsIgnoreCase("PHD")) {
						lt.setName("Odd Lot");
					} else {
						lt.setName("Normal Odd Lot");
					}
					lt.setChineseName("碎股");
					lt.setDescription("_");

				} else if (ce.getCode().equals("16")) {

					// Codes 16 and 21 and any unlisted code take the English name from the item;
					// 16 and unlisted codes reuse it as the Chinese name too.
					lt.setName(ce.getName());
					lt.setChineseName(ce.getName());
					lt.setDescription("$");

				} else if (ce.getCode().equals("17")) {

					lt.setName("Buy In Board Lot");
					lt.setChineseName("补购交易单位");
					lt.setDescription("!");

				} else if (ce.getCode().equals("18")) {

					lt.setName("Buy In Odd Lot");
					lt.setChineseName("补购交易单位");
					lt.setDescription("^");

				} else if (ce.getCode().equals("19")) {

					lt.setName("Off Market");
					lt.setChineseName("场外交易");
					lt.setDescription("#");

				} else if (ce.getCode().equals("21")) {

					lt.setName(ce.getName());
					lt.setChineseName("债券");
					lt.setDescription("");

				} else {

					lt.setName(ce.getName());
					lt.setChineseName(ce.getName());
					lt.setDescription("");

				}
				
				//With no allowed codes configured, every lot type is kept
				if (allowedCodes != null && allowedCodes.size() > 0) {
					
					// Example: items 10, 15 and 1001 with allowed codes [10] yield only the Normal
					// Board Lot entry; with no allowed codes they yield 10 and 15 in item order.
					// An empty result makes LotType.findByCode throw.
					if (allowedCodes.contains(ce.getCode())) {
						
						boardLotList.add(lt);
						
					}
					
				} else {
					
					boardLotList.add(lt);
					
				}

			}

		}

		return boardLotList;

	}

	public void setItems(List<CategoryNode> itemList) {
		// Replaces the items list by reference; getBoardLots reads it on each call.
		this.items = itemList;
	}
}
