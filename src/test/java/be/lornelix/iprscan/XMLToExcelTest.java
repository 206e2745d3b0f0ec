/*
 * Checks the rows, styles and column widths that XMLToExcel writes into a sheet from InterProScan
 * XML. Every test goes through convert, which gives the constructor a fresh workbook and sheet and
 * then reads back what it left in that sheet. The text and number helpers read single cells by
 * zero-based row and column, so each expected position encodes the block layout that XMLToExcel
 * produces.
 */
package be.lornelix.iprscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the conversion of an InterProScan XML file to an Excel sheet
 */

public class XMLToExcelTest{

	/** Holds the XML files that the tests write */
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	/**
	 * The constructor writes straight into the sheet it is given, so the sheet is the only result;
	 * a new workbook per call keeps tests from sharing rows.
	 */
	private XSSFSheet convert(String XMLFile){
		XSSFWorkbook wb=new XSSFWorkbook();
		XSSFSheet sheet=wb.createSheet();
		new XMLToExcel(wb,sheet,null,null,XMLFile);
		return sheet;
	}

	/**
	 * Turning the resource URL into a File path needs iprscan.xml to sit on disk in the test
	 * classpath, not inside a jar.
	 */
	private XSSFSheet convertTestFile() throws Exception{
		return convert(new File(getClass().getResource("/iprscan.xml").toURI()).getPath());
	}

	/**
	 * A missing row or cell makes getRow or getCell return null, so a wrong layout fails with
	 * NullPointerException, and a numeric cell makes getStringCellValue throw.
	 */
	private String text(XSSFSheet sheet,int row,int col){
		return sheet.getRow(row).getCell(col).getStringCellValue();
	}

	private double number(XSSFSheet sheet,int row,int col){
		return sheet.getRow(row).getCell(col).getNumericCellValue();
	}

	/**
	 * A protein with one interpro: title, interpro, matches, parent,
	 * child_list and GO terms rows, then the next protein's title.
	 */
	@Test
	public void convertsProteinBlock() throws Exception{
		XSSFSheet sheet=convertTestFile();

		assertEquals("PROTEIN",text(sheet,0,0));
		assertEquals("P00001",text(sheet,0,1));
		XSSFFont font=((XSSFCellStyle)sheet.getRow(0).getCell(1).getCellStyle()).getFont();
		assertTrue(font.getBold());
		assertEquals(12,font.getFontHeightInPoints());
		// The cast is needed because 255 is outside the byte range; the expected colour is pure
		// blue.
		assertArrayEquals(new byte[]{0,0,(byte)255},font.getXSSFColor().getRGB());

		assertEquals("IPR000001",text(sheet,1,0));
		assertEquals("Kringle",text(sheet,1,1));
		assertTrue(((XSSFCellStyle)sheet.getRow(1).getCell(0).getCellStyle()).getFont().getBold());

		// The trailing space in "matches " is part of the written text, so the header must match
		// it exactly.
		String[] headers={"matches ","Method","Identifier","Description","Score","Start","End","Status"};
		for(int i=0;i<headers.length;i++){
			assertEquals(headers[i],text(sheet,2,i));
		}

		assertEquals("PFAM",text(sheet,3,1));
		assertEquals("PF00051",text(sheet,3,2));
		assertEquals("Kringle domain",text(sheet,3,3));
		// The score is checked as text, so it is not turned into a number, while Start and End
		// below are numeric cells.
		assertEquals("1.2e-30",text(sheet,3,4));
		assertEquals(10,number(sheet,3,5),0);
		assertEquals(80,number(sheet,3,6),0);
		assertEquals("T",text(sheet,3,7));
		assertEquals(120,number(sheet,4,5),0);
		assertEquals(190,number(sheet,4,6),0);

		assertEquals("parent ",text(sheet,5,0));
		assertEquals("IPR013806",text(sheet,5,1));
		assertEquals("child_list ",text(sheet,6,0));
		assertEquals("IPR018056",text(sheet,6,1));
		assertEquals("IPR013806",text(sheet,6,2));
		assertEquals("GO terms ",text(sheet,9,0));
		assertEquals("Molecular Function",text(sheet,9,1));
		assertEquals("GO:0005515",text(sheet,9,2));
		assertEquals("protein binding",text(sheet,9,3));

		// The first protein's block fills rows 0 to 11, so the next title lands on row 12.
		assertEquals("PROTEIN",text(sheet,12,0));
		assertEquals("P00002",text(sheet,12,1));

		// Column widths are in 1/256 of a character, so 256*15 is fifteen characters.
		assertEquals(256*15,sheet.getColumnWidth(1));
		assertEquals(256*27,sheet.getColumnWidth(3));
	}

	/**
	 * 3000 proteins fill rows past 32767, and the last one is still written.
	 */
	@Test
	public void convertsProteinsPastRow32767() throws Exception{
		StringBuilder xml=new StringBuilder("<interpro_matches>");
		for(int i=0;i<3000;i++){
			xml.append("<protein id=\"P").append(i).append("\"><interpro id=\"IPR1\" name=\"n\">")
				.append("<match id=\"PF1\" name=\"m\" dbname=\"PFAM\">")
				.append("<location start=\"1\" end=\"9\" score=\"1\" status=\"T\"/></match></interpro></protein>");
		}
		File big=folder.newFile("big.xml");
		Files.write(big.toPath(),xml.append("</interpro_matches>").toString().getBytes(StandardCharsets.UTF_8));

		XSSFSheet sheet=convert(big.getPath());

		// Each block here takes 11 rows, so protein 2999 starts at row 32989 and its GO row at
		// 32997, past 32767, the largest value a signed short can hold.
		assertEquals("P2999",text(sheet,11*2999,1));
		assertEquals("no GO terms",text(sheet,11*2999+8,1));
	}

	/**
	 * An interpro with no parent_id, no related entries and no classification
	 * gets the placeholders.
	 */
	@Test
	public void writesPlaceholdersForMissingEntries() throws Exception{
		XSSFSheet sheet=convertTestFile();

		assertEquals("IPR000002",text(sheet,13,0));
		assertEquals("No parent",text(sheet,16,1));
		assertEquals("No children",text(sheet,17,1));
		assertEquals("found_in ",text(sheet,18,0));
		assertEquals("No entries",text(sheet,18,1));
		assertEquals("contains ",text(sheet,19,0));
		assertEquals("No entries",text(sheet,19,1));
		assertEquals("no GO terms",text(sheet,20,1));
	}

	/**
	 * A missing file, malformed XML and XML with no protein leave the sheet
	 * empty and throw nothing.
	 */
	@Test
	public void leavesSheetEmptyOnBadInput() throws Exception{
		File malformed=folder.newFile("malformed.xml");
		Files.write(malformed.toPath(),"<protein id=\"P1\">".getBytes(StandardCharsets.UTF_8));
		File empty=folder.newFile("empty.xml");
		Files.write(empty.toPath(),"<interpro_matches/>".getBytes(StandardCharsets.UTF_8));

		String[] files={new File(folder.getRoot(),"missing.xml").getPath(),
			malformed.getPath(),empty.getPath()};
		for(String file : files){
			// The file path is the failure message, so a failing case names its input.
			assertEquals(file,0,convert(file).getPhysicalNumberOfRows());
		}
	}
}
