/*
 * Maps one entry of query history, a single query string, onto the query column of the history
 * table through the @Table and @Column annotations.
 */
package com.altetro.mysqlclient.models;

import pl.briletia.androyiid.BaseDbModel;
import pl.briletia.androyiid.ModelRelation;
import pl.briletia.androyiid.base.annotation.Column;
import pl.briletia.androyiid.base.annotation.Table;

@Table(name = "history")
public class HistoryModel extends BaseDbModel<HistoryModel> {
	
	@Column (name = "query")
	public String query;

	@Override
	public void setAttributeLabels() {}

	@Override
	public String[][] rules() {
		// No validation rules are declared, so an empty array is returned.
		return new String[][]{};
	}

	@Override
	public ModelRelation[] relations() {
		ModelRelation[] relations = {};
		return relations;
	}
	
	public static HistoryModel model()
	{
		return new HistoryModel();
	}
	
	public HistoryModel getData()
	{
		return this;
	}
}
