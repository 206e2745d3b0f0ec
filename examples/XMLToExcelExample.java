import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import be.lornelix.iprscan.XMLToExcel;

/**
 * Converts an InterProScan XML file to an Excel file
 */

public class XMLToExcelExample{

	/**
	 * Writes the sheet made from the XML file to the Excel file
	 * @param args
	 *        the XML file and the .xlsx file to write
	 * @throws IOException
	 *        when the Excel file can't be written
	 */
	public static void main(String[] args) throws IOException{
		// Bad input leaves the sheet empty without throwing, so an empty workbook is still
		// written.
		XSSFWorkbook wb=new XSSFWorkbook();
		XSSFSheet sheet=wb.createSheet();
		new XMLToExcel(wb,sheet,null,null,args[0]);

		// try-with-resources closes the stream even when write throws.
		try(FileOutputStream out=new FileOutputStream(args[1])){
			wb.write(out);
		}
	}
}
