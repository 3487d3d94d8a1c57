/*
 * Plain holder for one touch pointer's position, kind, phase and time.
 */
package com.peldavex;

    /**
     * 触屏信息
     */
    public final class TouchPoint 
    {
		public int index;
		public int kind;
        public int phase;
		
        public float x, y;
		public long timestamp;
		
		
		public TouchPoint()
		{
		}

	}
