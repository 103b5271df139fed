/*
 * Holds the six text attributes of one field description, filled only through the constructor and
 * read only through getters, with no setters to change them later.
 */
package com.altetro.mysqlclient;

class modelcampos {
	
	private String field="";
	private String type="";
	private String esNull="";
	private String key="";
	private String tieneDefault="";
	private String extra="";
	
	public modelcampos(String field,String type,String esNull,String key,String tieneDefault,String extra){
		this.field=field;
		this.type=type;
		this.esNull=esNull;
		this.key=key;
		this.tieneDefault=tieneDefault;
		this.extra=extra;
	}

	public String getField(){
		return field;
	}
	
	public String getType(){
		return type;
	}
	
	public String getEsNull(){
		return esNull;
	}

	public String getKey(){
		return key;
	}
	
	public String getTieneDefault(){
		return tieneDefault;
	}

	public String getExtra(){
		return extra;
	}
	
}
