/*
 * Exports a JDBC ResultSet to two files in the app data directory at once: temporalhtml.html as a
 * styled table and temporalcsv.csv. pasarahtml writes the column labels as a header, then walks
 * the rows, appending each to both buffers. It flushes the buffers every 250 rows and once more at
 * the end before closing both streams. Each row advances the given ProgressDialog, and errors are
 * shown through Mensajes dialogs rather than thrown.
 */
package com.altetro.mysqlclient;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.FileOutputStream;
import java.sql.ResultSet;

public class convertir {
	
	private Context context;
	FileOutputStream filehtml,filecsv;
	private String path = "/data/data/com.altetro.mysqlclient/";
	private Mensajes msg;
	private String _html,_csv;
	
	public convertir(Context context) {
		this.context = context;
		msg = new Mensajes(context);
		
	}
	
	public void pasarahtml(ResultSet rs,ProgressDialog pb){
	    int i,r = 0;
	    String columna;
	    String etiquetas ="";
	    final StringBuilder sbTable  = new StringBuilder();
	    final StringBuilder sbCSV = new StringBuilder();
	    
		try {
			filehtml = new FileOutputStream(path+"temporalhtml.html");
			filecsv = new FileOutputStream(path+"temporalcsv.csv");
		} 
		catch (Exception e) {
			msg.DialogMsg(e.getMessage(), "Error");
		}
	    sbTable.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\"> ");
	    sbTable.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body style='margin: 0px;'><table style='border-collapse:collapse;table-layout: auto;margin: 0px;'><tr style='color:#FFFFFF; background-color:#026789;'>");
	    sbTable.append(" <meta http-equiv='Content-Type' content='charset=utf-8' />");
	    sbCSV.append("\n");
	    
		try {
			for(i=1; i <= rs.getMetaData().getColumnCount(); i++)
			{
				// Labels are joined with "@" and split back after the loop, so each row's values
				// are read by label in header order.
				etiquetas += rs.getMetaData().getColumnLabel(i)+"@";
				columna = rs.getMetaData().getColumnLabel(i);
				sbTable.append("<th style='border: 1px solid black;padding:10px;white-space: nowrap;'>"+columna+"</th>");
				columna = campocsv(i == 1, rs.getMetaData().getColumnLabel(i));
				sbCSV.append(columna);
			}
			sbCSV.append("\n");
			sbTable.append("</tr>");
			final String[] columnas = etiquetas.split("@");
			while(rs.next()){
			    r++;
			    //Cada 250 filas se vuelca lo acumulado a los archivos
				if(r%250 == 0){
				    try {
						filehtml.write(sbTable.toString().getBytes());
						filecsv.write(sbCSV.toString().getBytes());
						sbTable.delete(0, sbTable.length());
						sbCSV.delete(0, sbCSV.length());
					} 
				    catch (Exception e) {
						msg.DialogMsg(""+e, "FileNotFoundException");
					}
				}
				// Rows alternate background colours: even rows white, odd rows FFFFF0.
				if (r % 2 == 0) {
					sbTable.append("<tr style='background-color:#FFFFFF;'>");
				} 
				else {
					sbTable.append("<tr style='background-color:#FFFFF0;'>");
				}
				for (int k = 0; k < columnas.length; k++) {
					String c = columnas[k];
					sbTable.append("<td style='border: 1px solid black;padding: 5px;white-space: nowrap;height:auto;'>" + rs.getString(c) + "</td>");
					columna = campocsv(k == 0, rs.getString(c));
					sbCSV.append(columna);
				}
				sbCSV.append("\n");
				sbTable.append("</tr>");
				// The progress value is the count of rows processed so far.
				pb.setProgress(r);
			}
			sbTable.append("</table></body></html>");
	    }
	    catch (Exception exc) {
	    	msg.DialogMsg(""+exc.getMessage(), "Error");
	    }
		try {
			filehtml.write(sbTable.toString().getBytes());
			filecsv.write(sbCSV.toString().getBytes());
			sbTable.delete(0, sbTable.length());
			sbCSV.delete(0, sbCSV.length());
			filehtml.close();
			filecsv.close();
		} catch (Exception exc) {
			msg.DialogMsg(exc.getMessage(), "Error");
		}

	}
	
	//Campo CSV: una coma lo separa del anterior, y va entre comillas si lleva coma, comillas o
	//salto de línea
	private static String campocsv(boolean primero, String valor){
		// For example a,b is written wrapped in quotes, and say "hi" becomes "say ""hi""" with
		// each inner quote doubled. A null value is written as the text null by string
		// concatenation, and the first field gets no leading comma.
		if(valor != null && (valor.contains(",") || valor.contains("\"") || valor.contains("\n") || valor.contains("\r"))){
			valor = "\"" + valor.replace("\"", "\"\"") + "\"";
		}
		return (primero ? "" : ",") + valor;
	}
	
	public String get_html(){
		return this._html;
	}
	public String get_csv(){
		return this._csv;
	}
	
}
