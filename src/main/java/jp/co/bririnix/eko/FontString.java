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
    private static  Context m_context;
    public  static int m_fontSize;
    public  static int m_fontColor =  Color.WHITE; 
    public  static int m_fontSubColor =  Color.WHITE; 
    public  static Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public  static ByteArrayOutputStream m_os = new ByteArrayOutputStream();
    
    public static void init(Context context) {
        _SetFontSize( 20 );
        _SetFontColor(255,255,255,255);
        _SetFontSubColor(0,0,0,255);
        
        FontString.m_context    =   context;    }
 
   
    public static Bitmap StringDraw(String string, boolean draw )
    {
    	return StringDraw( string, draw, 0);
    }
    
    public static Bitmap StringDraw(String string, boolean draw, float ratio )
    {
        FontMetrics fm = m_paint.getFontMetrics();
        Vector<String> vFirst1 = new Vector<String>();
        Vector<String> vSecond2 = new Vector<String>();
        int w=0;
        float fw = 0;
        int h=0;
        int mw = 0;

        if( string != null )
        {
        	Vector<String> v = split( string,"\t");
        	if( v.size() > 0 )
        	{
	        	vFirst1 = split( v.elementAt(0),"\n");
	        	h = vFirst1.size();
	        	mw=0;	fw=0; 
	        	for( int i=0; i<vFirst1.size(); i++ )
	        	{
	        		fw = 0;
	        		float[] widths = new float[ vFirst1.elementAt(i).length() ];        	
	        		m_paint.getTextWidths( vFirst1.elementAt(i), widths );
	        		for( int j=0; j<widths.length; j++ )
	        		{
	        			fw += widths[j];
	        		}
        			if( mw < fw ) {  mw = (int)fw; }
	        	}
        	}
        	if( v.size() > 1 )
        	{
	        	vSecond2 = split( v.elementAt(1),"\n");
	        	h+=vSecond2.size();
	        	for( int i=0; i<vSecond2.size(); i++ )
	        	{
	        		fw = 0;
	        		float[] widths = new float[ vSecond2.elementAt(i).length() ];        	
	        		m_paint.getTextWidths( vSecond2.elementAt(i), widths );
	        		for( int j=0; j<widths.length; j++ )
	        		{
	        			fw += widths[j];
	        		}
        			if( mw < fw ) {  mw = (int)fw; }
	        	}
        	}
        }
        w = (int)(fm.bottom - fm.top);
        
        if( draw )
        {
        	mw += 2;
        	w += (int)ratio +2; 
        }
        
        Bitmap bitmapImage = Bitmap.createBitmap( mw > 0 ? mw : 1, h>1 ? w * h : w, Bitmap.Config.ARGB_4444 );
        Canvas canvas = new Canvas(bitmapImage);
        canvas.drawColor(Color.TRANSPARENT);

        
        for( int i=0; i<h; i++ )
        {
        	if( vFirst1.size() > i )
        	{
        		if( draw )
        		{
		        	// 縁取り色で4方向にずらして描画した後、本体を中央に描画
		        	m_paint.setColor( m_fontSubColor );
		        	canvas.drawText( vFirst1.elementAt(i), 0, -fm.ascent + ratio + (m_fontSize * i), m_paint );
		        	canvas.drawText( vFirst1.elementAt(i), 2, -fm.ascent + ratio + (m_fontSize * i), m_paint );
		        	canvas.drawText( vFirst1.elementAt(i), 0, -fm.ascent + ratio + (m_fontSize * i) + 2, m_paint );
		        	canvas.drawText( vFirst1.elementAt(i), 2, -fm.ascent + ratio + (m_fontSize * i) + 2, m_paint );

		        	m_paint.setColor( m_fontColor );
		        	canvas.drawText( vFirst1.elementAt(i), 1, -fm.ascent + ratio + (m_fontSize * i) + 1, m_paint );
        		}
        		else
        		{
		        	m_paint.setColor( m_fontColor );
		        	canvas.drawText( vFirst1.elementAt(i), 0, -fm.ascent + ratio + (m_fontSize * i), m_paint );
        		}
        	}
        	else
        	{
        		if( draw )
        		{
		        	m_paint.setColor( m_fontSubColor );
		        	canvas.drawText( vSecond2.elementAt(i-vFirst1.size()), 0, -fm.ascent + ratio + (m_fontSize * i), m_paint );
		        	canvas.drawText( vSecond2.elementAt(i-vFirst1.size()), 2, -fm.ascent + ratio + (m_fontSize * i), m_paint );
		        	canvas.drawText( vSecond2.elementAt(i-vFirst1.size()), 0, -fm.ascent + ratio + (m_fontSize * i) + 2, m_paint );
		        	canvas.drawText( vSecond2.elementAt(i-vFirst1.size()), 2, -fm.ascent + ratio + (m_fontSize * i) + 2, m_paint );

		        	m_paint.setColor( m_fontColor );
		        	canvas.drawText( vSecond2.elementAt(i-vFirst1.size()), 1, -fm.ascent + ratio + (m_fontSize * i) + 1, m_paint );
        		}
        		else
        		{
		        	m_paint.setColor( m_fontColor );
		        	canvas.drawText( vSecond2.elementAt(i-vFirst1.size()), 0, -fm.ascent + ratio + (m_fontSize * i), m_paint );
        		}
        	}
        }
        return bitmapImage;
    }
    // ファイル作成
    public static String StringToFile( String string, boolean depth, String strFileName )
    {
    	Bitmap bitmapImage = StringDraw( string, depth);
        return saveBitmapToPng( strFileName, bitmapImage );
    }    

    public static int StringDrawToPngData( String string, boolean depth )
    {
    	return StringDrawToPngData( string, depth, 0);
    }    

    public static int StringDrawToPngData( String string, boolean depth, int ratio )
    {
    	Bitmap bitmapImage = StringDraw( string, depth, ratio );    
    	m_os.reset();
        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, m_os);
        return m_os.size();
    }    
    public static void GetStringPngImage( byte[] os )
    {
    	byte[] bytes = m_os.toByteArray();
    	for( int i=0; i < bytes.length; i++ )
    	{
    		os[i] = bytes[i];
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

        return file.getPath();
    }


}
