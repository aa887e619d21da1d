/*
 * Derives account-level figures from raw balances and a list of HoldingPosition objects through a
 * chain of calc and sum methods, each reading fields set by earlier steps. A working order is
 * sumHoldingsValue, calcAccountValue, calcTotalValue, calcNetAssets, then calcProfitLoss and
 * calcDebtRatio. Calling a step early makes it use stale or zero values. Each calc stores its
 * result through the matching setter, so the getters return the last computed value.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;

public class PortfolioSummary {

	private float cash;
	private float openingBalance;
	private float purchaseAmount;
	private float sellAmount;
	private float totalValue;
	private float buyTotal;
	private float sellTotal;
	private float deposit;
	private float debt;
	private float adjustment;
	private float accountValue;
	private float equity;
	private float netAssets;
	private float profitLoss;
	private float debtRatio;
	private float holdingsValue;
	
	public void calcProfitLoss() {
		
		// Needs calcNetAssets first; e.g. netAssets 800, debt 200, equity 900 give 100.
		setProfitLoss(this.netAssets + this.debt - this.equity);
		
	}

	public void calcTotalValue() {
		
		// Uses accountValue from calcAccountValue and holdingsValue from sumHoldingsValue, so both
		// must run first.
		setTotalValue(this.accountValue + getHoldingsValue());
		
	}
	
	public void calcAccountValue() {

		// Example: opening 1000, purchase 200, sell 50, adjustment 0 give 1150.
		setAccountValue(this.openingBalance + this.purchaseAmount - this.sellAmount + this.adjustment);
		
	}
	
	public void calcDebtRatio() {
		
		// Zero or negative equity gives 0 instead of dividing. Example: netAssets 800, debt 200,
		// equity 500 give (1000 / 500) * 100 = 200.
		if (this.equity > 0) {
			
			setDebtRatio(((this.netAssets + this.debt) / this.equity) * 100);
			
		} else {
			
			setDebtRatio(0);
			
		}
		
	}
	
	public void sumHoldingsValue(ArrayList<HoldingPosition> portfolioList) {
		
		// An empty list gives 0.
		float holdingsTotalValue = 0;
		
		for (HoldingPosition hp : portfolioList) {
			
			// A position whose exchange code matches its broker code, ignoring case, adds its
			// profitLoss as it is; any other position adds profitLoss times marketValue. Example:
			// 100 from a matching position plus 50 * 1.2 from another give 160. Run calcProfitLoss
			// on each position first; a null exchange code throws.
			if (hp.getExchangeCode().equalsIgnoreCase(hp.getBrokerCode()))	{

				holdingsTotalValue += hp.getProfitLoss();
				
			} else {
				
				holdingsTotalValue += (hp.getProfitLoss() * hp.getMarketValue());
				
			}
			
		}
		
		setHoldingsValue(holdingsTotalValue); 
		
	}
	
	public void sumSellTotal(ArrayList<HoldingPosition> portfolioList) {
		
		float sellTotal = 0;
		
		for (HoldingPosition hp : portfolioList) {
			
			// Each position contributes its sellVolume plus its tradedQuantity; e.g. 100 + 50 and
			// 0 + 20 give 170.
			sellTotal = sellTotal + hp.getSellVolume() + hp.getTradedQuantity();          
			
		}
		
		setSellValue(sellTotal);
		
	}
	
	public void sumBuyTotal(ArrayList<HoldingPosition> portfolioList) {
		
		float buyTotal = 0;
		
		for (HoldingPosition hp : portfolioList) {
			
			// Each position contributes its buyVolume plus its initialQuantity, accumulated as a
			// float.
			buyTotal = buyTotal + hp.getBuyVolume() + hp.getInitialQuantity();
			
		}
		
		setBuyValue(buyTotal);
		
	}
	
	public void calcNetAssets() {

		// Needs calcTotalValue first, since it reads the stored totalValue.
		setNetAssets(this.totalValue + this.cash + this.deposit);
		
	}
	
	public float getProfitLoss() {
		return this.profitLoss;
	}
	
	public float getDebt() {
		return this.debt;
	}
	
	public float getDebtRatio() {
		return this.debtRatio;
	}

	public float getPurchaseAmount() {
		return this.purchaseAmount;
	}

	public float getAccountValue() {
		return this.accountValue;
	}

	public float getCash() {
		return this.cash;
	}

	public float getOpeningBalance() {
		return this.openingBalance;
	}

	public float getBuyTotal() {
		return this.buyTotal;
	}

	public float getSellTotal() {
		return this.sellTotal;
	}

	public float getTotalValue() {
		return this.totalValue;
	}

	public float getDeposit() {
		return this.deposit;
	}

	public float getHoldingsValue() {
		return this.holdingsValue;
	}

	public float getNetAssets() {
		return this.netAssets;
	}

	public float getAdjustment() {
		return this.adjustment;
	}

	public float getEquity() {
		return this.equity;
	}

	public float getSellAmount() {
		return this.sellAmount;
	}
	
	public void setBuyValue(float buyValue) {
	}
	
	public void setSellValue(float sellValue) {
	}
	
	public void setCash(float cash) {
		this.cash = cash;
	}
	
	public void setOpeningBalance(float openingBalance) {
		this.openingBalance = openingBalance;
	}
	
	public void setDebtRatio(float debtRatio) {
		this.debtRatio = debtRatio;
	}
	
	public void setProfitLoss(float profitLoss) {
		this.profitLoss = profitLoss;
	}
	
	public void setDebt(float debt) {
		this.debt = debt;
	}
	
	public void setTotalValue(float totalValue) {
		this.totalValue = totalValue;
	}
	
	public void setSellAmount(float sellAmount) {
		this.sellAmount = sellAmount;
	}
	
	public void setAccountValue(float accountValue) {
		this.accountValue = accountValue;
	}
	
	public void setHoldingsValue(float holdingsValue) {
		this.holdingsValue = holdingsValue;
	}
	
	public void setEquity(float equity) {
		this.equity = equity;
	}
	
	public void setDeposit(float deposit) {
		this.deposit = deposit;
	}
	
	public void setNetAssets(float netAssets) {
		this.netAssets = netAssets;
	}
	
	public void setAdjustment(float adjustment) {
		this.adjustment = adjustment;
	}
	
	public void setPurchaseAmount(float purchaseAmount) {
		this.purchaseAmount = purchaseAmount;
	}
	
	public void setBuyTotal(float buyTotal) {
		this.buyTotal = buyTotal;
	}
	
	public void setSellTotal(float sellTotal) {
		this.sellTotal = sellTotal;
	}

	private float marginPercent;
	private float marginAmount;

	public void setMarginPercent(float marginPercent)
	{
		this.marginPercent = marginPercent;
	}

	public void setMarginAmount(float marginAmount)
	{
		this.marginAmount = marginAmount;
	}
}
