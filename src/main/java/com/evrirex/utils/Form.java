/*
 * Holds one form's submission data: the action URL with a separately settable resolved copy, a
 * regex flag, the submit button name, and two maps from name to a list of values. Parameters build
 * up through addParam. The name/value pairs start as null and must be created by resetNVPairs
 * before addNVPair, completeNVPairs or getNVPairs is used. completeNVPairs then copies every
 * parameter into the pairs.
 */
package com.evrirex.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Name: Form 
 * This class contains the Information about a Form.
 */

public class Form {
	private boolean formPost = false;
	public boolean isFormPost() {
		return formPost;
	}

	public void setFormPost(boolean formPost) {
		this.formPost = formPost;
	}

	private String actionURL;
	private String resolvedActionURL;
	private boolean actionRegex;
	private String submitButton; //No value == null
	private Map<String,List<String>> nvPairs; //Name/Value pairs.
	/**
	 * Unlike nvPairs, this map exists from construction, so addParam can be called at any time.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	public String getActionURL() {
		return actionURL;
	}

	/**
	 * Resets the resolved URL to the raw one, so any earlier setResolvedActionURL value is lost
	 * and must be set again afterwards.
	 */
	public void setActionURL(String actionURL) {
		this.actionURL = actionURL;
		this.resolvedActionURL = actionURL;
	}

	public String getResolvedActionURL() {
		return resolvedActionURL;
	}

	public void setResolvedActionURL(String resolvedActionURL) {
		this.resolvedActionURL = resolvedActionURL;
	}

	public boolean isActionRegex() {
		return actionRegex;
	}

	public void setActionRegex(boolean actionRegex) {
		this.actionRegex = actionRegex;
	}

	public void setSubmitButton(String submitButton) {
		this.submitButton = submitButton;
	}

	public String getSubmitButton() {
		return submitButton;
	}
	
	public	Map<String, List<String>> getParameters(){
		return parameters;
	}

	public void resetNVPairs(){
		nvPairs = new HashMap<String,List<String>>();
	}

	//Adds a value; if unique, an existing name keeps its values
	public void addNVPair(String name, String value, boolean unique){
		List<String> values = null;
		if(nvPairs.containsKey(name)){
			if(!unique){
				values = nvPairs.get(name);
				values.add(value);
				nvPairs.put(name, values);
			}
		} else {
			values = new ArrayList<String>();
			values.add(value);
			nvPairs.put(name, values);
		}
	}
	
	//Copies the parameters over into the name/value pairs.
	public void completeNVPairs(){
		// A parameter replaces any pair with the same name, and the pair then holds the
		// parameter's own list object, not a copy.
		for(String parameterName : parameters.keySet()){
			nvPairs.put(parameterName, parameters.get(parameterName));
		}
	}
	
	public Map<String,List<String>> getNVPairs(){
		return nvPairs;
	}

	//Adds a value to the list of params
	public void addParam(String name, String value){
		List<String> values;
		// Repeated names gather their values in the order they were added.
		if(parameters.containsKey(name)){
			values = parameters.get(name);
		} else {
			values = new ArrayList<String>();
		}
		values.add(value);
		parameters.put(name,values);
	}
}
