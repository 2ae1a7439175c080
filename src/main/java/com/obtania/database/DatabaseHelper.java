/*
 * Builds the app's SQLite schema from SQL held in an XML raw resource. onCreate parses that
 * resource and runs the text of each statement element in document order, and onUpgrade runs the
 * same statements again on the existing database.
 */
package com.obtania.database;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtania.app.R;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String TAG = DatabaseHelper.class.getSimpleName();
	protected Context context;

	public DatabaseHelper(Context context) {
		// Version 4: an existing database with a lower stored version triggers onUpgrade instead
		// of onCreate.
		super(context, "obtania.db", null, 4);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		try {	
			Resources res = context.getResources();
			InputStream insql = res.openRawResource(R.raw.sql);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document docsql = builder.parse(insql, null);
			insql.close();
			
			NodeList nodes = docsql.getElementsByTagName("statement");
			String query = "";
			for(int i = 0;i < nodes.getLength();i++)
			{
				Node item = nodes.item(i);
				// The SQL is the first child node's text, so an empty statement element throws and
				// fails the whole creation through the catch below.
				query = item.getChildNodes().item(0).getNodeValue();
				db.execSQL(query);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
