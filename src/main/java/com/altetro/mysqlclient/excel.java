/*
 * Exports an HTML table, passed in as a string, to an Excel workbook in the root of external
 * storage. The string is parsed as XML with DOM: each tr element becomes one sheet row, and each
 * th or td child becomes a cell whose column is its position among the row's child nodes. It first
 * calls guardararchivo.checarmemory and writes nothing unless storage is both mounted and
 * writable. Parse errors are shown through a Mensajes dialog, while file and write errors only
 * print a localized string to standard output.
 */
package com.altetro.mysqlclient;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class excel {

	private Mensajes msg;
	private Context context;
	
	public excel(Context context){
		this.context=context;
		msg=new Mensajes(this.context);
	}
	
	//metodo para crear un archivo de excel
	public void escribirExcel(String html,String name,String bd){
		
		guardararchivo memory=new guardararchivo(context);
		//creando el archivo excel

		InputStream is = new ByteArrayInputStream( html.getBytes());
		//chequeando memoria
		boolean res[]=memory.checarmemory();
		
		// Only a mounted, writable card (res = [true, true]) gets past here; a read-only or
		// missing card returns silently and creates no file.
		if(res[0] && res[1]){
			
			try{
				//obteniendo ruta del directorio principal
				String ruta= Environment.getExternalStorageDirectory().getCanonicalPath();
				
				// No extension is added, so the caller must supply the full file name, for example
				// "tabla.xls", which ends up as <storage root>/tabla.xls.
				String nombre=ruta+"/"+name;
				
				// createWorkbook only prepares the target; nothing reaches the file until write()
				// runs further down.
				WritableWorkbook workbook=Workbook.createWorkbook(new File(nombre));
				WritableSheet sheet=workbook.createSheet(bd, 0);
				// Sheet row counter: it advances once per tr, so a tr with no cells still leaves
				// an empty row in the sheet.
				int ren=0;
				
				WritableFont head =new WritableFont(WritableFont.ARIAL,12,WritableFont.BOLD,false,UnderlineStyle.NO_UNDERLINE,Colour.WHITE);
				WritableFont detail =new WritableFont(WritableFont.ARIAL,10,WritableFont.NO_BOLD,false,UnderlineStyle.NO_UNDERLINE,Colour.BLACK);
		
				// Header cells get white bold 12pt text, centred on dark blue with a thin border
				// on every side.
				WritableCellFormat cellFormat=new WritableCellFormat(head);
				cellFormat.setAlignment(Alignment.CENTRE);
				cellFormat.setBackground(Colour.DARK_BLUE);
				
				// Detail cells get 10pt black text on light grey with only left and right borders,
				// so stacked data rows show no horizontal lines between them.
				WritableCellFormat cellFormat2 = new WritableCellFormat(detail);
				cellFormat2.setAlignment(Alignment.LEFT);
				cellFormat2.setBackground(Colour.GRAY_25);
				cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
				cellFormat2.setBorder(Border.LEFT, BorderLineStyle.THIN);
				cellFormat2.setBorder(Border.RIGHT, BorderLineStyle.THIN);
				
				DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
				DocumentBuilder builder;
				try {
					builder=factory.newDocumentBuilder();
					
					// The input must be well-formed XML; malformed HTML raises SAXException, which
					// shows a dialog and skips the write.
					Document xml=builder.parse(is);
					//obtenemos todos los rows <tr>
					NodeList items=xml.getElementsByTagName("tr");
					//recorremos todos los nodos
					
					for(int i=0;i<items.getLength();i++){
						// The column restarts at 0 for each row.
						int col=0;
						//indicamos que tome de cada fila sus descendientes <td>
						NodeList encabezados=items.item(i).getChildNodes();
						//recorremos cada td dentro del tr
						for(int j=0;j<encabezados.getLength();j++){
							Node encabezado=encabezados.item(j);
							
							String namec=encabezado.getNodeName();
							
							//si es un encabezado <th> guardamos su valor como encabezado
							if(namec.equalsIgnoreCase("TH")){
								// Only the first child's node value is used as the label text; an
								// empty th becomes a single space so the styled cell still
								// appears.
								sheet.addCell(new Label(col,ren,encabezado.hasChildNodes()?encabezado.getFirstChild().getNodeValue():" ",cellFormat));
							}
							
							//si es td guardamos el valor en el detalle
							if(namec.equalsIgnoreCase("TD")){
								if(encabezado.hasChildNodes()){
									sheet.addCell(new Label(col,ren,encabezado.getFirstChild().getNodeValue(),cellFormat2));
								}else{
									sheet.addCell(new Label(col,ren," ",cellFormat2));
								}
							}
							// The column advances for every child node, not only th/td, so
							// whitespace text between cells also consumes an index: "<tr>
							// <td>a</td></tr>" puts "a" in column 1, not 0.
							col+=1;
						}
						
						ren+=1;
					}
					
					// write must come before close to flush the rows into the file.
					workbook.write();
					workbook.close();
					
				} catch (ParserConfigurationException e) {
					msg.DialogMsg(""+e,"ParseError");
				} catch (SAXException e) {
					msg.DialogMsg(""+e,"SAXException");
				}
				
				
		    }
		    catch (IOException e) {
		        // Reached when the storage path cannot be resolved or the workbook file cannot be
		        // created or written.
		        String errorcreate=this.context.getString(R.string.errorcreate);
		        System.out.println(errorcreate);
		       
		    } catch (WriteException e) {
		    	
		    	String errorwrite=this.context.getString(R.string.errorwrite);
		        System.out.println(errorwrite);
			}		
		}
	}
	
}
