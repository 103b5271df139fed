/*
 * Maps a named saved query onto the queries table, pairing the nombre column with the query text
 * column through the @Table and @Column annotations. It declares no rules or relations.
 */
package com.altetro.mysqlclient.models;

import pl.briletia.androyiid.BaseDbModel;
import pl.briletia.androyiid.ModelRelation;
import pl.briletia.androyiid.base.annotation.Column;
import pl.briletia.androyiid.base.annotation.Table;

@Table(name = "queries")
public class QueriesModel extends BaseDbModel<QueriesModel> {
	
	@Column (name = "nombre")
	public String nombre;
	
	@Column (name = "query")
	public String query;
	
	@Override
	public void setAttributeLabels() {}

	@Override
	public String[][] rules() {
		return new String[][]{};
	}

	@Override
	public ModelRelation[] relations() {
		ModelRelation[] relations = {};
		return relations;
	}
	
	public static QueriesModel model()
	{
		return new QueriesModel();
	}
	
	/**
	 * Returns this same instance, not a copy.
	 */
	public QueriesModel getData()
	{
		return this;
	}
	
}
