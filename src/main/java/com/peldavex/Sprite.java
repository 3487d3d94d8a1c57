/*
 * All fields are public and mutable; the class has no behaviour beyond clear.
 */
package com.peldavex;

    /**
     * Touch area handed to SpriteEngine.addSprite, which copies its fields; builders reuse one
     * object and call clear() between areas.
     */
    public final class Sprite 
    {
		/**
		 * 0x80000000 takes touches, 0x1000000 centre-based stick, 0x100000 box grows left and up;
		 * 1, 2 and 8 are the per-frame press, release and hit bits.
		 */
		public int flags;
		public int id;
		public int x, y;
		public int prevX, prevY;
		public int width, height;
		public int frame;
		public int frameDelay;
		public int timer;
		public int health;
		public int damage;
		public int direction;
		public float angle;
		public float targetX, targetY;
		
		
		public Sprite()
		{
		}

		/**
		 * Resets every field to its default so that values such as flags or size from the previous
		 * area do not carry into the next one; a field added to the class must be reset here too.
		 */
		public final void clear()
		{
			flags = 0;
			id = 0;
			x = 0;
			y = 0;
			prevX = 0;
			prevY = 0;
			width = 0;
			height = 0;
			frame = 0;
			frameDelay = 0;
			timer = 0;
			health = 0;
			damage = 0;
			direction = 0;
			angle = 0.0f;
			targetX = 0.0f;
			targetY = 0.0f;
		}
	}
