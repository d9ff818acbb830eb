/*
 * Serializable holder for a channel string map and a list of bank string maps. The getters return
 * the stored collections themselves, so callers who modify them change this object.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SPMAgentsData implements Serializable{
	
	private HashMap<String, String> channel;
	private ArrayList<HashMap<String, String>> banks;
	
	public SPMAgentsData()
	{
		
	}

	public HashMap<String, String> getChannel() {
		return channel;
	}

	public void setChannel(HashMap<String, String> channel) {
		this.channel = channel;
	}

	public ArrayList<HashMap<String, String>> getBanks() {
		return banks;
	}

	public void setBanks(ArrayList<HashMap<String, String>> banks) {
		this.banks = banks;
	}
	
}
