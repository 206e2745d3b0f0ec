package be.lornelix.iprscan;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Convert XML to Excel
 */

public class XMLToExcel{
	
	private XSSFWorkbook wb;
	private XSSFSheet sheet;
	private XSSFRow myRow;
	private XSSFCell myCell;
	
	private String XMLFile;
	private int rownr;
	private int colnr;
	private int maxColnr; //used for autosizing columns widths
	
	// Each style is made once, on its helper's first call, and shared by every cell it styles.
	private XSSFCellStyle titleStyle;
	private XSSFCellStyle titleBorder;
	private XSSFCellStyle upperBorder;
	private XSSFCellStyle boldStyle;
	private XSSFCellStyle italicRightStyle;
	private XSSFCellStyle wrapStyle;
	

	/**
	 *	Makes the DOM parser and sets the row number and column number to 0
	 *  @param wb 
	 *         the Excel workbook
	 *  @param sheet 
	 *         the Excel sheet
	 *  @param myRow 
	 *         a row in the Excel sheet
	 *  @param myCell 
	 *         a (empty) cell in a row
	 *  @param XMLFile 
	 *         the XML file  
	 *         
	 */
	
	public XMLToExcel(XSSFWorkbook wb, XSSFSheet sheet, XSSFRow myRow, 
			XSSFCell myCell, String XMLFile){
		
		this.wb=wb;
		this.sheet=sheet;
		this.myRow=myRow;
		this.myCell=myCell; 

		this.XMLFile=XMLFile;
		
		rownr=0;
		colnr=0;
			
		makeDOMParser();
		// Runs after parsing so that maxColnr already holds the widest column count used by any
		// block.
		setColumnWidth();
	}
	
	/**
	 * Parses the XML file and creates a Document from it.
	 * Then normalizes the document and begins to parse the document
	 * from the beginning.
	 */
	
	public void makeDOMParser(){
		try{
			
			File file=new File(XMLFile);
			
			if(file.exists()){
	
				DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db=dbf.newDocumentBuilder();
				Document doc=db.parse(file);
				// Merges adjacent text nodes, so each element's text arrives as a single node.
				doc.getDocumentElement().normalize();
			
				parseProteins(doc);
			}
			
			else{
				// A missing file is only reported; the sheet stays empty and no exception leaves
				// the constructor.
				System.err
					.println("The XML file you try to convert to Excel does not exist.");
			}
		}
		catch(IOException ioe){
			System.err.println("Input/output exception: " + ioe);
		}
		catch(SAXException saxe){
			System.err.println("SAX parsing exception: " + saxe);
		}
		catch(FactoryConfigurationError fce){
			System.err.println("Factory configuration error: " + fce);
		}
		catch(ParserConfigurationException pce){
			System.err
				.println("Parser configuration exception: " + pce);
		}
	}
	
	/**
	 * Parses the proteins of the XML document for their id's 
	 * and creates two cells (one for the title PROTEIN and one 
	 * for the id of the protein) for every protein.
	 * Then begins to parse the document further.
	 * @param doc
	 */

	public void parseProteins(Document doc){
		// Matches protein elements at any depth, in document order.
		NodeList proteinLst=doc.getElementsByTagName("protein");
		
		if(proteinLst!=null && proteinLst.getLength()>0){

			for(int i=0;i<proteinLst.getLength();i++){
				Node proteinNode=proteinLst.item(i);

				if(proteinNode.getNodeType()==Node.ELEMENT_NODE){
					Element proteinElement=(Element)proteinNode;
					// The id attribute is required; a protein without one makes getValue throw a
					// NullPointerException.
					Attr proteinId=proteinElement.getAttributeNode("id");
				
					// rownr starts at 0, so the first protein title sits on row 0. Every later row
					// comes from makeRow.
					myRow=sheet.createRow(rownr);
					makeCellText(colnr,"PROTEIN");
					// Style helpers act on myCell, the cell created last, so each one must come
					// right after the makeCellText it is meant for.
					formatTitle();
					makeCellText(colnr+1,proteinId.getValue());
					formatTitle();
					makeRow();
			
					parseInterpro(proteinNode);
				}
			}
		}
		else{
			System.out.print("XML file empty.");
		}
	}

	/**
	 * Parses all interpro nodes within the XML document and puts their 
	 * attributes in Excel cells.
	 * Afterwards parses the MATCH nodes, CHILD_LIST nodes, FOUNG_IN nodes,
	 * CONTAINS nodes and GO terms (CLASSFICATION node).
	 * @param proteinNode
	 */
	
	public void parseInterpro(Node proteinNode){
	
		NodeList interproLst=proteinNode.getChildNodes();
	
		if(interproLst!=null && interproLst.getLength()>0){
		
			for(int j=0;j<interproLst.getLength();j++){
			
				Node interproNode=interproLst.item(j);
				
				// Only direct interpro children of the protein are read; the other child nodes,
				// including whitespace text, are skipped.
				if(interproNode.getNodeName().equals("interpro") &&
					interproNode.getNodeType()==Node.ELEMENT_NODE){
		
					Element interproElement=(Element)interproNode;
				
					Attr interproId=interproElement.getAttributeNode("id");
					makeCellText(colnr,interproId.getValue());
					makeBold();
				
					Attr interproName=interproElement.getAttributeNode("name");
					makeCellText(colnr+1,interproName.getValue());
					makeBold();
				
					// parent_id is optional and checked for null below, unlike id and name, which
					// must be present.
					Attr interproParentId=interproElement
							.getAttributeNode("parent_id");

					makeRow();
						
					// Writes the header row plus one row per match location before the parent row.
					parseMatchInterproNode(interproNode);
			
					makeCellText(colnr,"parent ");
					makeItalicRight();
				
					if(interproParentId!=null){
					
						makeCellText(colnr+1,interproParentId.getValue());
						setUpperBorder();
					}
					else{
						makeCellText(colnr+1,"No parent");
						setUpperBorder();
					}
					
					makeRow();
		
					parseInterproChild("child_list ","No children",interproNode);
					parseInterproChild("found_in ","No entries",interproNode);
					parseInterproChild("contains ","No entries",interproNode);
					parseGOterms(interproNode);			
				}
			}

			// Leaves a blank row after each protein's block, and only when the protein has child
			// nodes.
			makeRow();
		}
	
	}
	
	/**
	 * Parses the match nodes of the interpro nodes
	 * within the protein nodes within the Document of the XML file
	 * and creates Excel cells for every attribute or subattribute
	 * @param interproNode
	 */
	
	public void parseMatchInterproNode(Node interproNode){
	
		makeTableHeaders();
	
		NodeList interproChildLst=interproNode.getChildNodes();
	
		if(interproChildLst!=null && interproChildLst.getLength()>0){
	
			for(int k=0;k<interproChildLst.getLength();k++){
		
				Node interproChildNode=interproChildLst.item(k);
				
				if(interproChildNode.getNodeName().equals("match") && 
					interproChildNode.getNodeType()==Node.ELEMENT_NODE){
			
					Element matchElement=(Element)interproChildNode;

					getMatchAttributes(matchElement);
					parseLocationMatch(interproChildNode);
				}
			}
		}
		
		// Columns 1 to 7 line up with the seven headers; the bordered blank cells close the match
		// table on the current row.
		for(int i=1;i<8;i++){
			makeCellText(i," ");
			setUpperBorder();
		}
	
	}

	/**
	 * Gets all location child nodes of a match node 
	 * and creates an excel cell for every attribute or subattribute.
	 * @param node
	 */
	
	public void parseLocationMatch(Node node){
		
		NodeList locationLst=node.getChildNodes();
		
		if(locationLst!=null && locationLst.getLength()>0){
			
			for(int l=0;l<locationLst.getLength();l++){
				
				Node locationNode=locationLst.item(l);

				if(locationNode.getNodeType()==Node.ELEMENT_NODE){
					
					Element locationElement=(Element)locationNode;
					getLocationAttributes(locationElement);
				}
			}
		}
	}
	
	/**
	 * Parses the child nodes of the interpro nodes within the protein nodes of the
	 * XML file and adds their attribute to a cell in the excel sheet.
	 * Takes the child node contained in the variable name as argument.
	 * Also takes as argument a string that has to be put in the excel sheet
	 * if no child node is found in the parsed XML file.
	 * @param nodeName
	 * @param emptyNode
	 * @param interproNode
	 */
	
	public void parseInterproChild(String nodeName,String emptyNode,Node interproNode){
	
		// Writes the placeholder first; any references found are written to the columns after it
		// on the same row.
		makeCellText(0,nodeName);
		makeItalicRight();
		makeCellText(1,emptyNode);

		NodeList interproChildLst=interproNode.getChildNodes();
			
		if(interproChildLst!=null && interproChildLst.getLength()>0){
			
			for(int k=0;k<interproChildLst.getLength();k++){
					
				Node interproChildNode=interproChildLst.item(k);
		
				// The label carries a trailing space for display, so it is trimmed to get the
				// element name.
				if(interproChildNode.getNodeName().equals(nodeName.trim())
					&& interproChildNode.getNodeType()==Node.ELEMENT_NODE){
						
					NodeList rel_refLst=interproChildNode.getChildNodes();
					
					if(rel_refLst!=null && rel_refLst.getLength()>0){

						for(int s=0;s<rel_refLst.getLength();s++){
							Node rel_refNode=rel_refLst.item(s);
							
							if(rel_refNode.getNodeType()==Node.ELEMENT_NODE){
								Element rel_refElement=(Element)rel_refNode;
					
								Attr ipr_ref=rel_refElement.getAttributeNode("ipr_ref");
								// Each ipr_ref goes one column further right, starting at column
								// 1. This overwrites the placeholder, and colnr is reset to 0
								// afterwards. Every child element must have an ipr_ref attribute.
								colnr++;
								makeCellText(colnr,ipr_ref.getValue());
							}
						}
						
						// The length counts all child nodes, text nodes included. For example, 3
						// references among 7 child nodes give 3+7+1 = 11.
						getMaxColumns(colnr+rel_refLst.getLength()+1);
						colnr=0;
					}
				}
			}
		}
		makeRow();
	}

	/**
	 * Parses the GO terms under the classification node within the interpro nodes 
	 * withing the protein nodes from the Document of the XML file.
	 * Adds an Excel cell for every attribute or subattribute.
	 * @param interproNode
	 */
	
	public void parseGOterms(Node interproNode){

		makeCellText(0,"GO terms ");
		makeItalicRight();
		makeCellText(1,"no GO terms");
		// Remembers the row holding the "no GO terms" placeholder, so the code can later tell
		// whether any category overwrote it.
		int rowGO=rownr;

		NodeList interproChildLst=interproNode.getChildNodes();
			
		if(interproChildLst!=null && interproChildLst.getLength()>0){

			for(int k=0;k<interproChildLst.getLength();k++){

				Node interproChildNode=interproChildLst.item(k);
		
				if(interproChildNode.getNodeType()==Node.ELEMENT_NODE
					&& interproChildNode.getNodeName().equals("classification")){
	
					Element classificationElement=(Element)interproChildNode;

					Attr classificationId=classificationElement
							.getAttributeNode("id");
					makeCellText(colnr+2,classificationId.getValue());
						
					NodeList classificationLst=classificationElement.getChildNodes();
						
					if(classificationLst!=null && classificationLst.getLength()>0){

						for(int l=0;l<classificationLst.getLength();l++){

							Node classificationChildNode=classificationLst.item(l);
						
							if(classificationChildNode.getNodeType()==Node.ELEMENT_NODE
								&& classificationChildNode.getNodeName().equals("category")){
						
								Element categoryElement=(Element)classificationChildNode;

								// The category goes in column 1 and replaces the placeholder; the
								// id goes in column 2 and the description in column 3. Each
								// classification gets its own row.
								makeCellText(colnr+1,categoryElement.getTextContent());
							}
							
							if(classificationChildNode.getNodeType()==Node.ELEMENT_NODE
								&& classificationChildNode.getNodeName().equals("description")){
							
								Element descriptionElement=(Element)classificationChildNode;

								makeCellText(colnr+3,descriptionElement.getTextContent());
							}
						}
					}

					makeRow();
				}
			}
			getMaxColumns(colnr+interproChildLst.getLength()+1);
		}
		
		// The cell still holds the placeholder only when no category was written. An extra row
		// then adds the same spacing a classification row would.
		if(sheet.getRow(rowGO).getCell(1).toString().equals("no GO terms")){
			makeRow();
		}
		
		makeRow();
	}
	
	/**
	 * Makes a cell for the (sub)attributes of the match node
	 * @param matchElement
	 */
	
	public void getMatchAttributes(Element matchElement){

		Attr matchDbname=matchElement.getAttributeNode("dbname");
		makeCellText(colnr+1,matchDbname.getValue());

		Attr matchId=matchElement.getAttributeNode("id");
		makeCellText(colnr+2,matchId.getValue());
			
		Attr matchName=matchElement.getAttributeNode("name");
		makeCellText(colnr+3,matchName.getValue());
		wrapText();
	}

	/**
	 * Makes a cell from the attributes of the location node
	 * @param locationElement
	 */
	
	public void getLocationAttributes(Element locationElement){
		
		Attr locationScore=locationElement.getAttributeNode("score");
		Attr locationStart=locationElement.getAttributeNode("start");
		Attr locationEnd=locationElement.getAttributeNode("end");
		Attr locationStatus=locationElement.getAttributeNode("status");
		
		makeCellText(colnr+4,locationScore.getValue());
		// start and end must be integer text. A NumberFormatException is not caught in
		// makeDOMParser, so it leaves the constructor.
		makeCellNumber(colnr+5,Integer.parseInt(locationStart.getValue()));
		makeCellNumber(colnr+6,Integer.parseInt(locationEnd.getValue()));
		makeCellText(colnr+7, locationStatus.getValue());
		
		// Each location gets its own row. The match attributes share the first location's row,
		// because makeRow only runs after the location.
		makeRow();
	}
	
	/**
	 * Makes a cell with the contents given as argument
	 * @param colnr
	 * @param content
	 */
	
	public void makeCellText(int colnr, String content){

		// createCell replaces any cell already at this column in the current row, value and style
		// included.
		myCell=myRow.createCell(colnr);
		myCell.setCellValue(content);
	}

	/**
	 * Makes a cell with an integer as contents
	 * @param colnr
	 * @param content
	 */
	
	public void makeCellNumber(int colnr, int content){
		
		myCell=myRow.createCell(colnr);
		myCell.setCellValue(content);
	}
	
	/**
	 * Creates a new row and increases the number of rows by 1
	 */
	public void makeRow(){
		// Rows are only ever created here and in parseProteins; rownr only increases.
		rownr++;
		myRow=sheet.createRow(rownr);
	}
	
	/**
	 * Creates headers for the table at the first row in which they're set.
	 */
	public void makeTableHeaders(){
		
		makeCellText(0,"matches ");
		makeItalicRight();
		
		String[] headers={"Method","Identifier","Description","Score","Start","End","Status"};

		for(int i=0;i<headers.length;i++){
			// Headers go in columns 1 to 7, because colnr is 0 here, and column 0 holds the
			// "matches " label.
			makeCellText(colnr+i+1,headers[i]);
			setTitleBorder();
		}
		
		// 0+7+1 = 8 columns are recorded, so autosizing covers columns 0 to 7.
		getMaxColumns(colnr+headers.length+1);
		makeRow();
	}
	
	/**
	 * Makes a defined style (blue, bold, 12 points) for the title
	 * of the first cell of every protein block and another 
	 * one for the cell next to this title which shows the protein id.
	 */
	public void formatTitle(){
		
		if(titleStyle==null){
			titleStyle=wb.createCellStyle();
			
			XSSFFont font=wb.createFont();
			font.setColor(new XSSFColor(Color.BLUE));
			font.setBold(true);
			font.setFontHeightInPoints((short) 12);
			
			titleStyle.setFont(font);
		}
      	
		myCell.setCellStyle(titleStyle);
	}
	
	/**
	 * Styles the cell with a double bottom and a top border
	 */
	public void setTitleBorder(){
		
		if(titleBorder==null){
			titleBorder=wb.createCellStyle();
			titleBorder.setBorderBottom(XSSFCellStyle.BORDER_DOUBLE);
			titleBorder.setBorderTop(XSSFCellStyle.BORDER_THIN);
		}
		myCell.setCellStyle(titleBorder);
	}
	
	/**
	 * Styles the cell with only a thin top border
	 */
	public void setUpperBorder(){
		
		if(upperBorder==null){
			upperBorder=wb.createCellStyle();
			upperBorder.setBorderTop(XSSFCellStyle.BORDER_THIN);
		}
		myCell.setCellStyle(upperBorder);
	}
		
	/**
	 * Styles the cell with bold font
	 */
	public void makeBold(){
		
		if(boldStyle==null){
			boldStyle=wb.createCellStyle();
			
			XSSFFont font=wb.createFont();
			font.setBold(true);
			boldStyle.setFont(font);
		}
      	
		myCell.setCellStyle(boldStyle);
	}
	
	/**
	 * Styles the cell with right-aligned italic font
	 */
	public void makeItalicRight(){
		
		if(italicRightStyle==null){
			italicRightStyle=wb.createCellStyle();
			
			XSSFFont font=wb.createFont();
			font.setItalic(true);
			italicRightStyle.setFont(font);
			italicRightStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
		}
      	
		myCell.setCellStyle(italicRightStyle);
	}
	
	/**
	 * Sets the column widths and changes to the auto column
	 * width for every column used in the Excel table.
	 */
	
	public void setColumnWidth(){
		
		// Auto-sizes only columns 0 to maxColnr-1. Columns 1 and 3 are then set to fixed widths,
		// which overwrite their auto size.
		for(int col=0;col<maxColnr;col++){
			sheet.autoSizeColumn(col);
		}
		
		// Widths are in 1/256 of a character, so 256*15 gives column 1 room for about 15
		// characters and 256*27 gives column 3 about 27.
		sheet.setColumnWidth(1,256*15);
		sheet.setColumnWidth(3,256*27);
	}
	
	/**
	 * Gets the highest number of columns needed to display all nodes
	 * @param colnr
	 */
	
	public void getMaxColumns(int colnr){
		// maxColnr only grows, starting from 0.
		if(colnr>maxColnr){
			maxColnr=colnr;
		}
	}
	
	/**
	 * Makes the matched date wrap in one cell of the excel sheet when it doesn't fit
	 */
	
	public void wrapText(){
		
		if(wrapStyle==null){
			wrapStyle=wb.createCellStyle();
			wrapStyle.setWrapText(true);
		}
		myCell.setCellStyle(wrapStyle);
	}
}
