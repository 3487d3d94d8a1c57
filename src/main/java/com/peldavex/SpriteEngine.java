/*
 * Keeps up to 32 sprites and 128 input slots, turning touch points into per-slot press, hold and
 * release counts, and also offers little-endian byte helpers, asset and private-file I/O, a
 * run-length codec and a modified UTF-8 decoder. init must run first: it stores the Context that
 * loadAsset and initFile use and creates the TouchPoint objects that setPointer fills. Each frame
 * the caller stores pointers with setPointer, keeps touchCount at the number of pointers to scan,
 * then calls updateSprites, which hit-tests sprites, marks slots in pending and folds pending into
 * counters. isPressed, isJustPressed and hasPendingRelease read those counters afterwards.
 * initFile sets the static path that saveToFile and loadFromFile share.
 */
package com.peldavex;

import android.content.Context;

import com.peldavex.sendscore.AssetDownloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class SpriteEngine 
{
	/**
	 * Stores value little-endian: 0x01020304 puts 04, 03, 02, 01 at pos to pos+3.
	 */
	public static void writeInt(int value, byte[] buf, int pos)
	{
		buf[pos + 3] = (byte) ((value >> 24) & 0xFF);
		buf[pos + 2] = (byte) ((value >> 16) & 0xFF);
		buf[pos + 1] = (byte) ((value >> 8) & 0xFF);
		buf[pos] = (byte) (value & 0xFF);
	}
	
	
	public static int bitwiseNot(int n)
	{
		return ~n;
	}
	
	/**
	 * Gives the unsigned value of a byte, so -1 becomes 255; shortToInt does the same for 16 bits.
	 */
	public static int byteToInt(byte value)
	{
		return (value + 256) & 0xFF;
	}
	
	public static int shortToInt(short value)
	{
		return (value + 0x10000) & 0xFFFF;
	}
	
	/**
	 * Reads a little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234, and a high byte of 0x80 or
	 * more gives a negative short.
	 */
	public static short readShort(byte[] b, int pos)
	{
		short x = (short)(b[pos + 1] & 0xFF);
		x <<= 8;
		x += b[pos] & 0xFF;
		return x;
	}
	
	/**
	 * Counterpart of writeInt, reading b[pos] as the lowest byte.
	 */
	public static int readInt(byte[] b, int pos)
	{
		int x;
		x = b[pos + 3] & 0xFF;
		x <<= 8;
		x += b[pos + 2] & 0xFF;
		x <<= 8;
		x += b[pos + 1] & 0xFF;
		x <<= 8;
		x += b[pos] & 0xFF;
		return x;
	}

	
	static String saveKey = "SpExSangoSP";

	public long[] timestamps = new long[128];
	/**
	 * Per-slot input state: the low byte counts the updates a slot has been held, capped at 250,
	 * and the value 256 marks a release; the first loop of updateSprites ages that marker away.
	 */
	public int[] counters = new int[128];
	public int[] durations = new int[128];
	public int[] extras = new int[128];
	/**
	 * Bits set during updateSprites for each slot, 1 for press and 2 for release; the last loop of
	 * updateSprites folds them into counters and clears them.
	 */
	public int[] pending = new int[128];
	public int[] weights = { 1, 2, 2, 2 };

	public static int[] indexMap = new int[128];
	
    public static int stickIndex = 0;

	public static int scrollX = 0;
	public static int scrollY = 0;

	public int [] marks = new int [128];

	/**
	 * Set on a stick hit: index 0 goes with slot 19, 1 with 20, 2 with 21 and 3 with 22.
	 */
	public int [] directionUsed = new int[4];

	public int touchCount = 0;
	/**
	 * Filled by setPointer; the 32 objects are only created by init, so they are null before it
	 * runs.
	 */
	public TouchPoint[] pointers = new TouchPoint[32];
    
	static AssetDownloader packedAssets;
	

	public int spriteCount = 0;
	public int hitCount = 0;
	/**
	 * Position of the most recent setPointer call, truncated to int, read by isTouchInside.
	 */
	public int touchX = 0;
	public int touchY = 0;
	/**精灵列表 */
	public Sprite[] sprites = new Sprite[32];

	public boolean auxFlag = false;
	public int auxValue0 = 0;
	public int auxValue1 = 0;
	public int auxValue2 = 0;
	public int auxValue3 = 0;
	public Sprite[] auxSprites = new Sprite[32];

    private static float distance( float x, float y )
    {
        return (float) Math.sqrt( x * x + y * y );
    }

    /**
     * 添加精灵
     */
	public final int addSprite( Sprite source )
	{
		
		// Copies the fields of source into a new Sprite at index spriteCount and returns that
		// index, or -1 once 32 sprites exist.
		if ( spriteCount >= 32 )
		{
			return -1;
		}

        sprites[ spriteCount ] = null;
        sprites[ spriteCount ] = new Sprite();

		sprites[ spriteCount ].flags = source.flags;

        // Flag 0x1000000 takes x, y as the centre and width, height as half sizes: x 100, width 40
        // becomes x 60, width 80. The caller's Sprite is changed as well.
        if ( ( source.flags & 0x1000000 ) != 0 )
        {
            source.x -= source.width;
            source.y -= source.height;

            source.width *= 2;
            source.height *= 2;
        }


		sprites[ spriteCount ].x = source.x;
		sprites[ spriteCount ].y = source.y;
		sprites[ spriteCount ].prevX = source.prevX;
		sprites[ spriteCount ].prevY = source.prevY;

		sprites[ spriteCount ].width = source.width;
		sprites[ spriteCount ].height = source.height;

		sprites[ spriteCount ].flags = source.flags;
		sprites[ spriteCount ].id = source.id;

		sprites[ spriteCount ].x = source.x;
		sprites[ spriteCount ].y = source.y;
		sprites[ spriteCount ].prevX = source.prevX;

		sprites[ spriteCount ].prevY = source.prevY;

		sprites[ spriteCount ].width = source.width;
		sprites[ spriteCount ].height = source.height;

		sprites[ spriteCount ].frame = source.frame;
        sprites[ spriteCount ].frameDelay = source.frameDelay;
        sprites[ spriteCount ].timer = source.timer;
		
		sprites[ spriteCount ].health = source.health;
		sprites[ spriteCount ].damage = source.damage;
		
		sprites[ spriteCount ].direction = source.direction;
		sprites[ spriteCount ].angle = source.angle;
		sprites[spriteCount].targetX = source.targetX;
		sprites[spriteCount].targetY = source.targetY;

        spriteCount++;
		return spriteCount - 1;
	}

	/**
	 * Drops all sprites and clears every slot and mark; pointers, touchCount and directionUsed are
	 * left as they are. It returns true in every case.
	 */
	public final boolean reset()
	{
		hitCount = 0;

		for ( int i = 0; i < 32; ++i )
		{
			sprites[ i ] = null;
		}

		spriteCount = 0;

        this.clearAll();
		
		for ( int i = 0; i < 128; ++i )
		{
			marks[i] = 0;
		}
		
		return true;
	}
    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    public static boolean pointInRect( float x, float y, float rx, float ry, float rx2, float ry2 )
    {
        return ( x >= rx && y >= ry && x < rx2 && y < ry2 );
    }
	public final void resetSlot( int slot )
	{
		this.counters[ slot ] = 0;
		this.timestamps[ slot ] = 0;
		this.durations[ slot ] = 0;
		this.extras[ slot ] = 0;
		this.pending[ slot ] = 0;
	}

    /**
     * ORs bits into pending; a slot outside 0..127 is ignored, and bits of 0 change nothing.
     */
    private void setFlag( int slot, byte bits )
    {
        if ( slot < 128 && slot >= 0 )
        {
            this.pending[ slot ] |= bits;
        }
    }
	
	public final void updateSprites()
	{
		
		
		// Ages release markers first: a counter of 256 becomes 512 and then 0, so a release
		// written at the end of one update is visible only until the next call.
		for( int slot = 128 -1; slot >= 0; --slot )
		{
			if( ( this.counters[ slot ] & 0xFF00 ) > 0 )
			{
				this.counters[ slot ] = this.counters[ slot ] + 0x100;
			}
			
			if( ( counters[ slot ] & 0xFF00 ) > 0x100 )
			{
				this.counters[ slot ] = 0;
			}
		}
		
        for ( int i = 0; i < spriteCount; ++i )
        {
            Sprite sprite = sprites[ i ];
			
            // Only sprites with flag 0x80000000 take part in hit testing.
            if ( sprite            != null &&
				 (sprite.flags & 0x80000000) != 0 )
            {	
                // Bit 8 is cleared first so that it ends up set only if a pointer hits the sprite
                // in this update.
                sprite.flags &= ~8;
                for ( int j = 0; j < touchCount; ++j )
                {
                    float pointX = pointers[ j ].x;
					float pointY = pointers[ j ].y;
                    int pointKind = pointers[ j ].kind;

                    float left;
					float top;
                    
					// With flag 0x100000 the hit box also reaches width and height to the left of
					// and above x, y.
					if ( ( sprite.flags & 0x100000 ) != 0 )
					{
						left = sprite.x - sprite.width;
						top =  sprite.y - sprite.height;
					}
					else
					{
						left  = sprite.x;
						top   = sprite.y;
					}
					
                    float right = sprite.x + sprite.width;
                    float bottom= sprite.y + sprite.height;
					
					
                    // Pointers whose kind has none of the bits 1, 2 and 4 are skipped.
                    if ( ( pointKind & 7 ) != 0 )
                    {
						
                        // Stick sprites, flag 0x1000000, turn a hit into one of eight directions
                        // that drive slots 19 to 22.
                        if ( ( sprite.flags & 0x1000000 ) !=0 )
                        {
							// stickIndex records the last stick sprite tested against a pointer,
							// whether it was hit or not.
							stickIndex = i;

                            if ( pointInRect( pointX, pointY, left, top, right, bottom ) )
                            {
                                sprite.targetX = pointX;
								sprite.targetY = pointY;
								
                                sprite.flags = sprite.flags | 8;
                                sprite.flags = sprite.flags & ~7;
                                sprite.angle = 0.0f;

                                // A hit starts from clean direction slots, so only the sector
                                // found below ends up set.
                                pending[ 19 ] = 0;
                                pending[ 20 ] = 0;
                                pending[ 21 ] = 0;
                                pending[ 22 ] = 0;

                                counters[ 19 ] = 0;
                                counters[ 20 ] = 0;
                                counters[ 21 ] = 0;
                                counters[ 22 ] = 0;

								directionUsed[ 0 ] = 0;
								directionUsed[ 1 ] = 0;
								directionUsed[ 2 ] = 0;
								directionUsed[ 3 ] = 0;

								int state = 0;

                                // Bit 1 gives a press and bit 2 a release; a kind with only bit 4
                                // leaves state 0, so the setFlag calls below change nothing.
                                if ( ( pointKind & 1 ) != 0 )
                                {
									state = 1;
                                    sprite.flags |= 1;
                                }
                                else if ( ( pointKind & 2 ) != 0 )
                                {
									state = 2;
                                    sprite.flags |= 2;
                                }
								
								
								float [] direction = new float[2];

								// The direction is measured from the centre taken as x, y plus
								// half the width and height.
								float controlX = sprite.x + sprite.width / 2;
								float controlY = sprite.y + sprite.height / 2;

								float dx = pointX - controlX;
								float dy = pointY - controlY;
								float length = (float) Math.sqrt( dx * dx + dy * dy );

								// A touch exactly on the centre gives length 0, so the unit vector
								// and angle become NaN, every sector test fails and the else
								// branch picks direction 1.
								float s = 1.0f / length;

								direction[ 0 ] = s * dx;
								direction[ 1 ] = s * dy;

								float x = direction[ 0 ];
								float y = direction[ 1 ];

								float xUp = 0.0f;
								float yUp = -1.0f;

								float dot = xUp * x + yUp * y;

								float dirLength = SpriteEngine.distance( x, y );
								float upLength = SpriteEngine.distance( xUp, yUp );

								// Both vectors have length 1, so this is just dot, the cosine of
								// the angle to (0, -1).
								double angleCosine = (double) dot / upLength * dirLength;

								// acos gives 0 to 180 degrees once converted from radians, and a
								// point left of the centre is mirrored into 180 to 360, so the
								// angle runs clockwise from up when y grows downward. Example: a
								// touch straight to the right gives dot 0 and 90 degrees, hence
								// direction 3 and slot 22; straight to the left gives 270,
								// direction 7 and slot 21.
								float angleRads = (float)Math.acos( angleCosine );
								float angle = (float) ( angleRads * 57.2958 );
								
								float sideX = x - 0.0f;

								if ( sideX < 0.0f )
								{
									angle = 360.0f - angle;
								}

								sprite.angle = angle;
								sprite.direction = 0;

                                // Eight 45 degree sectors centred on 0, 45, up to 315; diagonal
                                // sectors set two slots, so 45 degrees sets slots 22 and 19.
                                if ( angle >= 22.5f &&  angle < 67.5f )
                                {
									sprite.direction = 2;
									this.setFlag( 22, (byte)state );
									this.setFlag( 19, (byte)state );

									directionUsed[ 3 ] = 1;
									directionUsed[ 0 ] = 1;
                                }
                                else if ( angle >= 67.5 && angle < 112.5 )
                                {
                                    sprite.direction = 3;
                                    this.setFlag( 22, (byte)state );
									
									directionUsed[ 3 ] = 1;
                                }
                                else if ( angle >= 112.5f && angle < 157.5f )
                                {
                                    sprite.direction = 4;
                                    this.setFlag( 22, (byte)state );
                                    this.setFlag( 20, (byte)state );
									
									directionUsed[ 3 ] = 1;
									directionUsed[ 1 ] = 1;
                                }
                                else if ( angle >= 157.5f && angle < 202.5f )
                                {
                                    sprite.direction = 5;
                                    this.setFlag( 20, (byte)state );
									directionUsed[ 1 ] = 1;
                                }
								else if ( angle >= 202.5f && angle < 247.5f )
                                {
                                    sprite.direction = 6;
                                    this.setFlag( 21, (byte)state );
                                    this.setFlag( 20, (byte)state );
									directionUsed[ 2 ] = 1;
									directionUsed[ 1 ] = 1;
                                }
								else if ( angle >= 247.5f && angle < 292.5f )
                                {
                                    sprite.direction = 7;
                                    this.setFlag( 21, (byte)state );
									directionUsed[ 2 ] = 1;
                                }
								else if ( angle >= 292.5f && angle < 337.5f )
                                {
                                    sprite.direction = 8;
                                    this.setFlag( 21, (byte)state );
                                    this.setFlag( 19, (byte)state );
									directionUsed[ 2 ] = 1;
									directionUsed[ 0 ] = 1;
                                }
								else 
								{
									// Covers 337.5 through 0 up to 22.5 degrees, and also the NaN
									// case.
									sprite.direction = 1;
                                    this.setFlag( 19, (byte)state );
									directionUsed[ 0 ] = 1;
								}
								
								
                                // A release still marks the slots but leaves directionUsed all
                                // zero.
                                if ( state == 2 )
                                {
									directionUsed[ 0 ] = 0;
									directionUsed[ 1 ] = 0;
									directionUsed[ 2 ] = 0;
									directionUsed[ 3 ] = 0;
								}
								// The first pointer that hits a stick sprite ends the pointer scan
								// for that sprite.
								break;
                            }

                            // Reached for a pointer that misses; if no earlier pointer hit in this
                            // update, slots 19 to 22 and directionUsed are cleared.
                            if ( ( sprite.flags & 8 ) == 0 )
                            {
                                sprite.flags &= ~8;
								
								pending[ 19 ] = 0;
								pending[ 20 ] = 0;
								pending[ 21 ] = 0;
								pending[ 22 ] = 0;
	
								counters[ 19 ] = 0;
								counters[ 20 ] = 0;
								counters[ 21 ] = 0;
								counters[ 22 ] = 0;

								directionUsed[ 0 ] = 0;
								directionUsed[ 1 ] = 0;
								directionUsed[ 2 ] = 0;
								directionUsed[ 3 ] = 0;
                            }
                        }
                        else
                        {
                            // Other sprites drive the slot named by their id, and here bit 4
                            // counts as a press.
                            if ( pointInRect( pointX, pointY, left, top, right, bottom ) )
                            {
                                sprite.targetX = pointX;
								sprite.targetY = pointY;

                                sprite.flags &= ~7;

								int state = 0;
								
                                if ( ( pointKind & 1 ) != 0 || (pointKind & 4) != 0 )
                                {
									state = 1;
                                    sprite.flags |= 1;
                                    setFlag( sprite.id, (byte)state );
                                }
                                else if ( ( pointKind & 2 ) != 0 )
                                {
									state = 2;
                                    sprite.flags |= 2;
                                    setFlag( sprite.id, (byte)state );
                                }

								
                                sprite.flags |= 8;
                            }
                            else if ( j == touchCount - 1 )
                            {
                                // A sprite missed by every pointer loses its slot state once the
                                // last pointer is checked; sprite.id indexes the arrays directly
                                // here, so it must be 0 to 127.
                                if ( ( sprite.flags & 8 ) == 0 )
                                {
                                    sprite.flags &= ~8;
                                    pending[ sprite.id ] = 0;
									counters[ sprite.id ] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

		// When every pointer carries bit 2, all slots without a pending release are cleared,
		// directionUsed is zeroed and touchCount drops to 0.
		if ( touchCount != 0 )
		{
			
			int cancelledCount = 0;

			for ( int i = 0; i < touchCount; ++i )
			{
				if ( ( pointers[ i ].kind & 2 )  != 0)
				{
					++cancelledCount;
				}
			}

			if ( cancelledCount == touchCount )
			{
				for ( int k = 0; k < 128; ++k )
				{
					if ( ( pending[ k ] & 2 ) == 0 )
					{
						pending[ k ] = 0;
						counters[ k ] = 0;
					}
				}
				
				directionUsed[ 0 ] = 0;
				directionUsed[ 1 ] = 0;
				directionUsed[ 2 ] = 0;
				directionUsed[ 3 ] = 0;
				
				touchCount = 0;
			}
		}

		// Folds pending into counters: a press adds one hold step up to 250 and a release writes
		// 256, whose low byte of 0 makes isPressed false. A slot with both bits gets only the
		// press, since the first test clears pending; pending is cleared every call, so a slot
		// stays held only while touches keep marking it.
		for ( int slot = 128 -1; slot >= 0; --slot )
        {
            if ( ( pending[ slot ] & 1 ) != 0 )
            {
                pending[ slot ] = 0;
				counters[ slot ]++;
				if ( counters[ slot ] > 250 )
				{
					counters[ slot ] = 250;
				}

            }

            if ( ( pending[ slot ] & 2 ) != 0 )
            {
                pending[ slot ] = 0;
				counters[ slot ] = 256;
            }
        }
	}
	
	/**
     * 清空状态器
     */
	public final void clearAll()
	{
		// Same effect as resetSlot on all 128 slots.
		for ( int slot = 127; slot >= 0; --slot )
		{
			this.counters[ slot ] = 0;
			this.timestamps[ slot ] = 0;
			this.durations[ slot ] = 0;
			this.extras[ slot ] = 0;
			this.pending[ slot ] = 0;
		}
	}
	
	/**
	 * Fills pointers[index], which init must have created, and records the position for
	 * isTouchInside; touchCount is not changed here, and the stored index field receives the
	 * current touchCount rather than index.
	 */
	public final void setPointer( int index, float x, float y, long timestamp, int kind )
    {
		this.touchX  = (int)x;
		this.touchY  = (int)y;
			
		
		this.pointers[ index ].index = touchCount;
		this.pointers[ index ].x = x;
		this.pointers[ index ].y = y;
        this.pointers[ index ].phase = 0;
        this.pointers[ index ].timestamp = timestamp;
		this.pointers[ index ].kind = kind;
	}
	
	/**
	 * True while the low byte is non-zero, from the first press step through a hold; 256 reads as
	 * not pressed.
	 */
	public final boolean isPressed( int slot )
	{
		return ( this.counters[ slot ] & 0xFF ) > 0;	
	}
	
	// 检查是否刚按下
	public final boolean isJustPressed( int slot )
	{
		// Only the first update of a hold gives 1; later updates count up to 250.
		return ( this.counters[ slot ] & 0xFF ) == 1;
	}
	
	/**
	 * True while the high byte is set, which after a release lasts until the next updateSprites
	 * call.
	 */
	public final boolean hasPendingRelease( int slot )
	{
		return ( this.counters[ slot ] & 0xFF00 ) > 0;
	}
	

	public static boolean initialized = false;
	
	public static int state = 0;

	/**
	 * Half-open rectangle test against the last setPointer position only, not against every
	 * pointer.
	 */
	public final boolean isTouchInside( int x, int y, int x2, int y2 )
	{
		int touchX = this.touchX;
		int touchY = this.touchY;

		return touchX >= x && touchY >= y
			&& touchX < x2 && touchY < y2;
	}

	
	public static Context context;
	
	/**
	 * Must run before setPointer, loadAsset and initFile; it creates the 32 TouchPoint objects,
	 * clears slots and directions, maps indexMap to itself and sets the screen size to 480 by 320,
	 * with initialized false while it runs.
	 */
	public final void init( Context ctx )
	{
		initialized = false;	
		SpriteEngine.context = ctx;

		for ( int i = 0; i < 128; ++i )
		{
			resetSlot( i );
		}
		
		for ( int i = 0; i < 4; ++i)
		{
			directionUsed[ i ] = 0;
		}

		for ( int i = 0; i< 32; ++i)
		{
			pointers[ i ] = null;
			pointers[ i ] = new TouchPoint();
			
		}

		
		
		touchCount = 0;
		
		packedAssets = null;
		state = 0;
		for ( int i = 0; i < 128; i++ )
		{
			indexMap[ i ] = i;
		}
		
		scrollX = 0;
		scrollY = 0;
		screenWidth = 480;
		screenHeight = 320;
		

		initialized = true;


	}
	
	
	public static int screenWidth = 480;
	public static int screenHeight = 320;
	
	/**
	 * Strips one leading slash, then reads through packedAssets when it has the name, otherwise
	 * from the Context's assets; the bytes are returned and also kept in assetData.
	 */
	public final byte[] loadAsset( String name )
	{
		byte[] data = null;
		
		assetData = null;
		
		String packName = name;
		
		// An empty name throws here, since substring(0, 1) needs at least one character.
		if ( packName.substring( 0, 1).equals( "/" ) )
		{
			packName = packName.substring( 1 );
		}
		
        int size = 0;
        
		if (packedAssets != null && packedAssets.hasAsset( packName ) )
		{
			size = AssetDownloader.sizeOf( packName );
		
			assetData = new byte[ size ];
			
			data = AssetDownloader.loadAsset( packName, size );
			assetData = data;
		}
		else
		{

			// Failures are swallowed: if opening fails the result is null, and if reading stops
			// early a partly filled array is returned.
			try
			{
				
				InputStream stream;

				stream = SpriteEngine.context.getAssets().open( packName );

	
				// The array size comes from available(), so only that many bytes are read.
				size = stream.available();
				data = new byte[ size ];
				
				assetData = data;

				readFully( stream, data );
				stream.close();
	
			}
	 
			
			catch ( Exception e )
			{
				
			}
		}
		
		return data;
		
	}
		
	static byte[] buffer = new byte[ 0x1011 ];
	public static int fileFlags = 0;

	
	private static FileOutputStream outStream = null;
	private static FileInputStream inStream = null;
	
	private static String filePath = null;
	
	
	public byte[] assetData;
	
	/**
	 * Bit 1 of the result means the file already existed, bit 2 that it exists now, created with
	 * 1024 zero bytes if needed. fileFlags is static and only ever ORed, so bits from earlier calls
	 * remain.
	 */
	private static int ensureFile( String path )
	{
		boolean success = false;
				
		try
		{
			// Opening for read only checks that the file exists; the stream is closed straight
			// away.
			inStream = new FileInputStream( path );
	
            inStream.close();
            success = true;
		}
		catch ( FileNotFoundException e )
		{
		}
    
        catch ( IOException e )
        {

    		
    	}

		if ( inStream == null )
		{
			success = false;
		}

		if ( inStream != null && success )
		{
			inStream = null;

			fileFlags = fileFlags | 1;
			fileFlags = fileFlags | 2;
	
			return fileFlags;
		}

		if ( !success )
		{
			try 
			{
				// A missing file is written with 1024 zero bytes.
				outStream = new FileOutputStream ( path );
            
            
				BufferedOutputStream buffOutStream = new BufferedOutputStream ( outStream );

				byte[] data = new byte[ 0x400 ];

				buffOutStream.write( data, 0, data.length );

				buffOutStream.close();
				outStream.close();
				
                success = true;
            }
        	 
	        catch ( FileNotFoundException e )
	        {
	        }
	 
	        catch ( IOException e )
	        {
	        	
	    		
	    	}
		}


				
		if ( outStream == null )
		{
			success = false;
		}


		if ( outStream != null && success )
		{
			outStream = null;
			fileFlags = fileFlags | 2;
		}
		
		return fileFlags;
		
	}
	
	

	/**
	 * Sets the path used by saveToFile and loadFromFile; true only if the file was already there.
	 * Bit 4 of fileFlags marks that this ran.
	 */
	public static boolean initFile( String name )
	{
		boolean ok = false;
		String path = null;

		// The path lives in the static filePath, so saveToFile and loadFromFile use whichever path
		// initFile set last.
		path = SpriteEngine.context.getFilesDir().toString() + "/" + name;
		filePath = path;

		// Bit 1 is set only by the file found now, not by one found before.
		fileFlags = fileFlags & ~1;
		int result = SpriteEngine.ensureFile( path );
		fileFlags = fileFlags | 4;
		ok = (result & 1) != 0;

		return ok;
	}
	
    /**
     * Replaces the file at filePath with the first size bytes of data; I/O errors are ignored.
     */
    public static void saveToFile( byte[] data, int size )
    {
        try 
        {
        	outStream = new FileOutputStream ( filePath );
			BufferedOutputStream buffOutStream = new BufferedOutputStream ( outStream );

			buffOutStream.write( data, 0, size );

			buffOutStream.close();
			outStream.close();
        }
	 
        catch ( IOException e )
        {
    	}

        outStream = null;
    }

    /**
     * Makes a single read of up to size bytes into data and ignores the count it returns, so bytes
     * not read keep their old values; I/O errors are ignored.
     */
    public static void loadFromFile( byte[] data, int size )
    {
        try 
        {
        	
        	inStream   = new FileInputStream ( filePath );
			BufferedInputStream buffInStream = new BufferedInputStream ( inStream );

			buffInStream.read( data, 0, size );

			buffInStream.close();
			inStream.close();
        }
	 
        catch ( IOException e )
        {
    	}

        inStream = null;
    }

    /**
     * Reads until b is full or the stream ends; an exception ends the loop quietly, leaving b
     * partly filled.
     */
    public static void readFully( InputStream inputStream, byte[] b )
    {
        int total = 0;

    	try
    	{
	        int count;
	        do
	        {
	            count = inputStream.read( b, total, b.length - total );
	
				total += count;
	        }
	        while ( count != -1 && total < b.length );
    	}
    	
    	catch ( Exception e )
		{
					
    	}
    }
	
	/**
	 * Packed layout: checksum at 0, unpacked length at 4 and payload length at 8, all
	 * little-endian, then count and value byte pairs.
	 */
	private static final int RLE_DATA_OFFSET = 12;

	/**
	 * RLE 解压
	 */
	public static boolean unpackRle( byte[] packedData, byte[] outData )
	{
		// Sums the signed bytes from offset 12 to the end of packedData and compares with the
		// stored checksum, then expands each pair into count copies of value. Bytes past the
		// payload also count toward the sum, so they must be zero for the check to pass, and
		// outData must hold the unpacked length.
		int checksum = 0;
		int totalLength = packedData.length;

		for( int i = RLE_DATA_OFFSET; i < totalLength; i += 2 )
		{
			checksum += packedData[ i ];
			checksum += i + 1 < totalLength ? packedData[ i + 1 ] : 0;
		}
		
		if ( checksum == readInt( packedData, 0 ) )
		{	
			int dataSize = readInt( packedData, 8 );

			int outBuffIndex = 0;
			for( int i = RLE_DATA_OFFSET; i < dataSize + RLE_DATA_OFFSET; i += 2 )
			{
				// Counts go up to 250, which a signed byte holds as -6, so they are read unsigned.
				int nRepeat = byteToInt( packedData[ i ]);
				for( int j = 0; j < nRepeat; ++j)
				{
					outData[ outBuffIndex ] = packedData[ i + 1 ];
					outBuffIndex++;
				}
			}
			
			

			return true;
		}
	    
		
		return false;
	}
	
	/**
	 * RLE 简单的压缩
	 */
	public static int packRle( byte[] data, byte[] outputData )
	{
		// Writes the header and pairs into outputData and returns the packed size. Example: 5, 5,
		// 5, 7 gives pairs (3, 5) and (1, 7) and returns 16. outputData needs 12 bytes plus 2 per
		// run, at worst 12 + 2 * data.length; empty data returns 12 with every header value 0.
		int runStart  = 0;
		int outIndex = RLE_DATA_OFFSET;
		int count = 0;
		
		int totalLen = data.length;
		int checksum = 0;

		for( int i = 0; i < totalLen; ++i)
		{

			// A new run starts when the byte changes or the run reaches 250, keeping each count
			// within one unsigned byte.
			if ( ( data[runStart] != data[i]) || ( count >= 250 ) )
			{
				outputData[  outIndex  ] = (byte)count;
				checksum += outputData[ outIndex ];
				
				outputData[ outIndex + 1 ] = data[runStart];
				checksum += outputData[ outIndex + 1 ];
				
				outIndex += 2;
				
				count = 1;
				runStart = i;
			}
			else
			{
				count++;
			}

			// The last byte flushes the open run, which the loop would otherwise never write.
			if ( i == totalLen - 1 )
			{
				outputData[  outIndex  ] = (byte)count;
				checksum += outputData[ outIndex ];
				
				outputData[  outIndex + 1  ] = data[runStart];
				checksum += outputData[ outIndex + 1 ];
				
				outIndex += 2;
			}
		}
		
		writeInt( checksum, outputData, 0);
		writeInt( totalLen, outputData, 4);
		
		writeInt( outIndex - RLE_DATA_OFFSET, outputData, 8);
		
		
		return outIndex;
	}
	
    public static void skipFully( InputStream inputStream, long count )
    {
    	try
    	{
	        do
	        {
	            long skipped = inputStream.skip( count );
	
	            // A zero skip is checked with read, and the end of the stream ends the loop.
	            if ( skipped <= 0L )
	            {
	                if ( inputStream.read() == -1 )
	                {
	                    return;
	                }
	                skipped = 1L;
	            }
	
	            // Skipping stops once count bytes are skipped or the stream ends; an exception
	            // ends it quietly.
	            if ( skipped >= count )
	            {
	                return;
	            }
	
	            count -= skipped;
	        }
	        while ( count > 0L );
    	}
    	catch ( Exception e )
		{
					
		}
    }

    
	/**
	 * 读取utf
	 */
    public static String decodeModifiedUtf8( byte[] data ) throws UTFDataFormatException
    {
        // Decodes one-, two- and three-byte sequences, drops U+FEFF and the control characters \n,
        // \r, \t and \b, and throws on a truncated sequence, a bad continuation byte or any other
        // byte with the top bit set, such as 0xF0 or a stray 0x80.
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int end = data.length;
        
        while ( pos < end )
        {
            int c  = byteToInt( data[ pos++ ] );
            int highBits = c & 0xf0;
            
            
            if ( highBits == 0xe0 )
            {
                // pos already points past the lead byte, so two more bytes must remain.
                if ( pos + 2 > end )
                {
                    throw new UTFDataFormatException( "truncated 3" );
                }
                
                int second = byteToInt( data[ pos++ ] );
                int third = byteToInt( data[ pos++ ] );
                
                if ( (second & 0xc0) != 0x80 || (third & 0xc0) != 0x80 )
                {
                    throw new UTFDataFormatException( "invalid format" );
                }
                
                // Example: E4 B8 AD gives (4 << 12) + (0x38 << 6) + 0x2D = 0x4E2D.
                int code = ( (c & 0xf) << 12 ) + ( (second & 0x3f) << 6 ) + (third & 0x3f);
                char decoded = (char) code;
                
                if ( decoded != '\uFEFF' )
                {
                    sb.append( decoded );
                }
            }
            else if ( ( c & 0xe0 ) == 0xc0 )
            {
                if ( pos + 1 > end )
                {
                    throw new UTFDataFormatException( "truncated 2" );
                }
                
                int second = byteToInt( data[ pos++ ] );
                
                if ( ( second & 0xc0 ) != 0x80 )
                {
                    throw new UTFDataFormatException( "invalid format" );
                }
                
                // Example: C3 A9 gives (3 << 6) + 0x29 = 0xE9.
                int code = ( ( c & 0x1f ) << 6 ) + ( second & 0x3f );
                sb.append( (char) code );
            }
            else if ( ( c & 0x80 ) != 0 )
            {
                throw new UTFDataFormatException( "format error" );
            }
            else if ( (char)c == '\n' || 
            		  (char)c == '\r' ||
            	      (char)c == '\t' ||
            	      (char)c == '\b' ) // 忽略 \r \n \t \b
            {
            	
            }
            else // char
            {
                sb.append( (char) c );
            }
            
        }
        
        return sb.toString();
    }
    
}
