/*
 * Renders text into transparent bitmaps with one shared static Paint, and can export the result as
 * PNG bytes or as a cache file. init must run first: it sets defaults and stores the Context that
 * saveBitmapToPng needs. StringDraw splits the text by tab into two groups and each group by
 * newline. It sizes the bitmap from the widest line and the font metrics, then draws each line,
 * optionally with a two-pixel-wide outline. For byte output, StringDrawToPngData fills the shared
 * buffer m_os and returns its size, and GetStringPngImage must then be called to copy those bytes
 * out.
 */
package jp.co.bririnix.eko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FontString {
    /**
     * Set only by init; saveBitmapToPng dereferences it for the cache directory.
     */
    private static  Context m_context;
    /**
     * Besides the Paint's text size, this value sets the vertical step between drawn lines.
     */
    public  static int m_fontSize;
    public  static int m_fontColor =  Color.WHITE; 
    public  static int m_fontSubColor =  Color.WHITE; 
    /**
     * One Paint shared by every call, so size, typeface and color changes persist into all later
     * drawing.
     */
    public  static Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Holds the most recent PNG between StringDrawToPngData and GetStringPngImage; each render
     * overwrites it.
     */
    public  static ByteArrayOutputStream m_os = new ByteArrayOutputStream();
    
    /**
     * Defaults are size 20, opaque white text and an opaque black outline color.
     */
    public static void init(Context context) {
        _SetFontSize( 20 );
        _SetFontColor(255,255,255,255);
        _SetFontSubColor(0,0,0,255);
        
        FontString.m_context    =   context;    }
 
   
    public static Bitmap StringDraw(String string, boolean outline )
    {
    	return StringDraw( string, outline, 0);
    }
    
    /**
     * ratio shifts every baseline down by that many pixels. With an outline, it also adds the same
     * amount to the line height.
     */
    public static Bitmap StringDraw(String string, boolean outline, float ratio )
    {
        FontMetrics fm = m_paint.getFontMetrics();
        Vector<String> firstLines = new Vector<String>();
        Vector<String> secondLines = new Vector<String>();
        int lineHeight=0;
        float lineWidth = 0;
        int lineCount=0;
        int maxWidth = 0;

        if( string != null )
        {
        	// Only the first two tab-separated segments are drawn; any text after a second tab is
        	// ignored.
        	Vector<String> v = split( string,"\t");
        	if( v.size() > 0 )
        	{
	        	firstLines = split( v.elementAt(0),"\n");
	        	lineCount = firstLines.size();
	        	maxWidth=0;	lineWidth=0; 
	        	for( int i=0; i<firstLines.size(); i++ )
	        	{
	        		lineWidth = 0;
	        		// Sums the per-character advances to get the line width.
	        		float[] widths = new float[ firstLines.elementAt(i).length() ];        	
	        		m_paint.getTextWidths( firstLines.elementAt(i), widths );
	        		for( int j=0; j<widths.length; j++ )
	        		{
	        			lineWidth += widths[j];
	        		}
        			// The width is truncated to int before comparing, so a line of 40.7 px counts
        			// as 40.
        			if( maxWidth < lineWidth ) {  maxWidth = (int)lineWidth; }
	        	}
        	}
        	if( v.size() > 1 )
        	{
	        	secondLines = split( v.elementAt(1),"\n");
	        	lineCount+=secondLines.size();
	        	for( int i=0; i<secondLines.size(); i++ )
	        	{
	        		lineWidth = 0;
	        		float[] widths = new float[ secondLines.elementAt(i).length() ];        	
	        		m_paint.getTextWidths( secondLines.elementAt(i), widths );
	        		for( int j=0; j<widths.length; j++ )
	        		{
	        			lineWidth += widths[j];
	        		}
        			if( maxWidth < lineWidth ) {  maxWidth = (int)lineWidth; }
	        	}
        	}
        }
        // The line height spans the font's full top-to-bottom extent, which is taller than ascent
        // plus descent.
        lineHeight = (int)(fm.bottom - fm.top);
        
        if( outline )
        {
        	// The extra 2 px in both directions make room for the outline copies drawn at offset
        	// 2.
        	maxWidth += 2;
        	lineHeight += (int)ratio +2; 
        }
        
        // For example, with lineHeight 24 and lines "ab\ncd", the height is 48. Empty or null text
        // still yields at least a 1-px-wide, one-line-high bitmap.
        Bitmap bitmapImage = Bitmap.createBitmap( maxWidth > 0 ? maxWidth : 1, lineCount>1 ? lineHeight * lineCount : lineHeight, Bitmap.Config.ARGB_4444 );
        Canvas canvas = new Canvas(bitmapImage);
        canvas.drawColor(Color.TRANSPARENT);

        
        // Index i runs through the first group's lines and then continues into the second group's.
        for( int i=0; i<lineCount; i++ )
        {
        	if( firstLines.size() > i )
        	{
        		if( outline )
        		{
		        	// 縁取り色で4方向にずらして描画した後、本体を中央に描画
		        	m_paint.setColor( m_fontSubColor );
		        	// The baseline is -ascent (a positive value) plus ratio plus fontSize times i.
		        	// Drawing in the outline color at offsets (0,0), (2,0), (0,2) and (2,2)
		        	// surrounds the main text drawn next at (1,1).
		        	canvas.drawText( firstLines.elementAt(i), 0, -fm.ascent + ratio + (m_fontSize * i), m_paint );
		        	canvas.drawText( firstLines.elementAt(i), 2, -fm.ascent + ratio + (m_fontSize * i), m_paint );
		        	canvas.drawText( firstLines.elementAt(i), 0, -fm.ascent + ratio + (m_fontSize * i) + 2, m_paint );
		        	canvas.drawText( firstLines.elementAt(i), 2, -fm.ascent + ratio + (m_fontSize * i) + 2, m_paint );

		        	m_paint.setColor( m_fontColor );
		        	canvas.drawText( firstLines.elementAt(i), 1, -fm.ascent + ratio + (m_fontSize * i) + 1, m_paint );
        		}
        		else
        		{
		        	m_paint.setColor( m_fontColor );
		        	canvas.drawText( firstLines.elementAt(i), 0, -fm.ascent + ratio + (m_fontSize * i), m_paint );
        		}
        	}
        	else
        	{
        		if( outline )
        		{
		        	m_paint.setColor( m_fontSubColor );
		        	// Subtracting firstLines.size() maps the global line index to an index in the
		        	// second group.
		        	canvas.drawText( secondLines.elementAt(i-firstLines.size()), 0, -fm.ascent + ratio + (m_fontSize * i), m_paint );
		        	canvas.drawText( secondLines.elementAt(i-firstLines.size()), 2, -fm.ascent + ratio + (m_fontSize * i), m_paint );
		        	canvas.drawText( secondLines.elementAt(i-firstLines.size()), 0, -fm.ascent + ratio + (m_fontSize * i) + 2, m_paint );
		        	canvas.drawText( secondLines.elementAt(i-firstLines.size()), 2, -fm.ascent + ratio + (m_fontSize * i) + 2, m_paint );

		        	m_paint.setColor( m_fontColor );
		        	canvas.drawText( secondLines.elementAt(i-firstLines.size()), 1, -fm.ascent + ratio + (m_fontSize * i) + 1, m_paint );
        		}
        		else
        		{
		        	m_paint.setColor( m_fontColor );
		        	canvas.drawText( secondLines.elementAt(i-firstLines.size()), 0, -fm.ascent + ratio + (m_fontSize * i), m_paint );
        		}
        	}
        }
        return bitmapImage;
    }
    // ファイル作成
    public static String StringToFile( String string, boolean outline, String strFileName )
    {
    	Bitmap bitmapImage = StringDraw( string, outline);
        return saveBitmapToPng( strFileName, bitmapImage );
    }    

    public static int StringDrawToPngData( String string, boolean outline )
    {
    	return StringDrawToPngData( string, outline, 0);
    }    

    public static int StringDrawToPngData( String string, boolean outline, int ratio )
    {
    	Bitmap bitmapImage = StringDraw( string, outline, ratio );    
    	// Clears the previous PNG so that size() reports only this render.
    	m_os.reset();
        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, m_os);
        return m_os.size();
    }    
    /**
     * dest must hold at least the byte count returned by the preceding StringDrawToPngData call.
     */
    public static void GetStringPngImage( byte[] dest )
    {
    	byte[] bytes = m_os.toByteArray();
    	for( int i=0; i < bytes.length; i++ )
    	{
    		dest[i] = bytes[i];
    	}
        
    }
    
    
    public static void printf( final String str ){} 
    public static void _SetFontSize( int nSize ) 
    { 
        m_fontSize = nSize;
        m_paint.setTextSize( nSize );
    }
    public static int _GetFontSize(  ) 
    { 
        return m_fontSize;
    }


  public static void _SetFontName(  )
  {
      m_paint.setTypeface( Typeface.SANS_SERIF );
  }

    public static void _SetFontColor( int red, int green, int blue, int alpha )
    {
        m_fontColor =  Color.argb( alpha, red, green, blue ); 
    }
    public static void _SetFontSubColor( int red, int green, int blue, int alpha )
    {
        m_fontSubColor =  Color.argb( alpha, red, green, blue ); 
    }
    public static float _GetAscenderSize(  )
    {
       FontMetrics fm = m_paint.getFontMetrics();
       return -1 * fm.ascent;
    }
    public static float _GetDescenderSize(  )
    {
       FontMetrics fm = m_paint.getFontMetrics();
       return fm.descent;    
    }
    
    /**
     * Splits on a literal delimiter, not a regex, and keeps empty pieces. For example, "a\n\nb"
     * gives ["a", "", "b"], "a\n" gives ["a", ""], and "" gives [""].
     */
    public static Vector<String> split( String src, String delim )
    {
        Vector<String> result = new Vector<String>();
        int fromIndex = 0;
        int delimIndex;
        while( true )
        {
            delimIndex = src.indexOf( delim, fromIndex );
            if( delimIndex == -1 )
            {
                result.addElement( src.substring(fromIndex) );
                return result;
            }
            result.addElement( src.substring(fromIndex, delimIndex) );
            fromIndex = delimIndex + delim.length();
        }
    }
    
    public static String saveBitmapToPng(String fileName, Bitmap bitmap )
    {
        // The file goes to the app's cache directory with ".png" appended to the given name.
        File     file = new File( m_context.getCacheDir(), fileName + ".png" );
        try
        {
            FileOutputStream out = new FileOutputStream( file );
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
            out.flush();
            out.close();
        }
        catch ( IOException e )
        {
            Log.i( "FontString", "ERROR :" + fileName + e.toString() );
        }

        // Returns the path even if writing failed, so the caller cannot tell that the file may be
        // missing.
        return file.getPath();
    }


}
