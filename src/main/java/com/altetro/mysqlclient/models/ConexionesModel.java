/*
 * Maps a saved database connection onto the conexiones table through the @Table and @Column
 * annotations. It holds five fields (name, server, port, user and password), all kept as strings,
 * and declares no labels, rules or relations.
 */
package com.altetro.mysqlclient.models;

import pl.briletia.androyiid.BaseDbModel;
import pl.briletia.androyiid.ModelRelation;
import pl.briletia.androyiid.base.annotation.Column;
import pl.briletia.androyiid.base.annotation.Table;

@Table(name = "conexiones")
public class ConexionesModel extends BaseDbModel<ConexionesModel> {
	@Column (name = "nombre")
	public String nombre;
	@Column (name = "servidor")
	public String servidor;
	@Column (name = "puerto")
	public String puerto;
	@Column (name = "usuario")
	public String usuario;
	@Column (name = "password")
	public String password;
	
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
	
	/**
	 * Returns a new, empty instance on each call; nothing is cached.
	 */
	public static ConexionesModel model()
	{
		return new ConexionesModel();
	}
	
	public ConexionesModel getData()
	{
		return this;
	}

}
