/*
 * Plays frame animations grouped into weighted events, each bound to an action code: 0 for idle, 1
 * for touch and 2 for press. initComponent receives parsed tags in document order, so each "frame"
 * tag after an "event" tag extends that event's frame range, and the open event is filed into
 * eventsByAction when the next event tag arrives or onInit runs. After onInit, update steps the
 * current event's frames by their delays and falls back to a random idle event when one ends,
 * while touch, press and shake replace it and may start a sound.
 */
package com.lannoren.happy2011;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public final class EventAnimation extends BaseLayer {

    /**
     * Maps an Integer action code to a Vector of the Sequencer events declared for that action.
     */
    private Hashtable eventsByAction;
    /**
     * During parsing this holds the event still being built; after onInit it holds the event being
     * played, or null when none applies.
     */
    private Sequencer currentEvent;
    /**
     * Zero until the first update that finds a frame, then the time in milliseconds at which the
     * shown frame started.
     */
    private long lastFrameTime;
    /**
     * Counts frames with a loaded image; it is both the next frame's index and the bound used for
     * event ranges.
     */
    private int frameCount;

    public EventAnimation(String name) {
        super(name);
        this.frameCount = 0;
        this.eventsByAction = new Hashtable();
        this.currentEvent = null;
    }


    /**
     * Restarts the given event and makes it current. Returns false and leaves the current event
     * alone when event is null. Sound plays only if the event names one, the action's bit is set
     * in the sound flags and the host has a sound cache.
     */
    private boolean playEvent(Sequencer event, int action) {
        boolean play = false;
        if (event != null) {
            play = true;
            currentEvent = event;
            currentEvent.reset();
            
            if (currentEvent.soundName != null && currentEvent.soundName.length() > 0 &&
                    !isSoundOff(action)) {
            	float soundRate = currentEvent.soundPitch;
            	if (soundRate == 0) {
            		// no pitch given: pick a random one
                    Random r = new Random(System.currentTimeMillis());
                    // This is 0.5 plus a float in [0,1), then plus half of another, so the rate
                    // lies in [0.5, 2.0); for example draws of 0.3 and 0.4 give 0.8 + 0.2 = 1.0.
                    soundRate = (float) 0.5+r.nextFloat();
                    soundRate += r.nextFloat()/2;
                    
            	}
                SoundPlayer soundPlayer = host.getSoundCache();
                if (soundPlayer != null)
                    soundPlayer.play(currentEvent.soundName, currentEvent.soundLoop, soundRate);
            }
        }
        return play;
    }


    // picks a random event for the action, weighted by each event's weight
    private Sequencer pickEvent(int action) {
        Vector collection = (Vector) eventsByAction.get(new Integer(action));
        if (collection != null) {
            int total = 0;
            for (int i = 0; i < collection.size(); i++)
            	total += ((Sequencer) collection.get(i)).weight;

            // A new generator seeded with the current millisecond, so calls within the same
            // millisecond repeat the same draw.
            Random r = new Random(System.currentTimeMillis());
            // next falls in 1..total and each event owns the slice (max - weight, max]; for
            // example weights 3 and 1 give total 4, where next 1 to 3 selects the first event and
            // 4 selects the second.
            int next = r.nextInt(total) + 1;
            int max = 0;

            for (int i = 0; i < collection.size(); i++) {
                max += ((Sequencer) collection.get(i)).weight;
                if (next > (max - ((Sequencer) collection.get(i)).weight) && next <= max)
                    return ((Sequencer) collection.get(i));
            }
        }
        // Null when no event is registered for the action.
        return null;
    }


    @Override
    public final void onInit() { 
    	// Files the last event parsed, which no later event tag closed; its range ends at the last
    	// frame added.
    	if (currentEvent != null) {
            currentEvent.maxValue = frameCount - 1;
            Vector collection = (Vector) eventsByAction.get(new Integer(currentEvent.action));
            if (collection == null)
                collection = new Vector();
            collection.add(currentEvent);
            eventsByAction.put(new Integer(currentEvent.action), collection);
        }
        // Starts on a random idle event. randomize is applied only here, not when update picks
        // idle events later.
        currentEvent = pickEvent(0);
        if (currentEvent != null)
            currentEvent.randomize();
    }
    

    @Override
    public final void draw(Canvas c, Paint p) {
        if (this.enabled) {
        	if (currentEvent != null) {
	            LayerItem f = this.getComponentById(currentEvent.getCurrent());
	            if (f != null) {
	                drawComponent(f, c);
	            }
        	}
        }
    }


    @Override
    public final boolean isSoundOff(int flag) {
        // Action codes double as bit masks: sound is off when the action's bit is clear in
        // AppConfig.soundFlags.
        return (AppConfig.soundFlags & flag) == 0;
    }


    @Override
    public final boolean onTouch(int x, int y) {
        super.onTouch(x, y);
        return playEvent(pickEvent(1), 1);
    }


    @Override
    public final boolean initComponent(String name, XmlPullParser parser) {
        try {
            if ("event".equalsIgnoreCase(name)) {
                // Closes the previous event, so its range ends at the frame just before this tag.
                if (currentEvent != null) {
                    currentEvent.maxValue = frameCount - 1;
                    Vector collection = (Vector) eventsByAction.get(new Integer(currentEvent.action));
                    if (collection == null)
                        collection = new Vector();
                    collection.add(currentEvent);
                    eventsByAction.put(new Integer(currentEvent.action), collection);
                }
                currentEvent = new Sequencer(this);
                // action, loop and weight are required; a missing or non-numeric value throws, is
                // caught below, and the tag is reported as not handled.
                currentEvent.action = Integer.parseInt(parser.getAttributeValue(null, "action"));
                currentEvent.repeatLimit = Integer.parseInt(parser.getAttributeValue(null, "loop"));
                currentEvent.weight = Integer.parseInt(parser.getAttributeValue(null, "weight"));
                currentEvent.pingPong = "1".equals(parser.getAttributeValue(null, "reverse"));
                currentEvent.soundName = parser.getAttributeValue(null, "sound");
                currentEvent.soundLoop = 0;
                currentEvent.soundPitch = 0;
                // soundloop and soundpitch are optional and stay 0 when missing or invalid; a
                // pitch of 0 later means a random rate.
                try {
                	currentEvent.soundLoop = Integer.parseInt(parser.getAttributeValue(null, "soundloop"));
                } catch (Exception e) {
                }
                try {
                	currentEvent.soundPitch = Float.parseFloat(parser.getAttributeValue(null, "soundpitch"));
                } catch (Exception e) {
                }                
                // Frames added after this tag start at this index and belong to this event.
                currentEvent.minValue = frameCount;
                return true;

            } else if ("frame".equalsIgnoreCase(name)) {
                LayerItem f = new LayerItem(this, frameCount, parser);
                String delay = parser.getAttributeValue(null, "delay");
                f.setProperty("delay", (delay == null) ? "0" : delay);
                // A frame without an image is dropped and frameCount stays the same, so the next
                // frame reuses its index.
                if (f.getImage() != null) {
                    addComponent(f);
                    frameCount += 1;
                }
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }


    public final boolean hasTouchEvent() {
        // True when events are registered for action 1.
        return pickEvent(1) != null;
    }


    @Override
    public final void update() {
        super.update();
        
        if (this.enabled) {
        	
        	if (currentEvent != null) {
		        LayerItem f = this.getComponentById(currentEvent.getCurrent());
		        if (f != null) {
		            String wait = f.getProperty("delay");
		            // The first update with a frame only stamps the time, so that frame's delay
		            // counts from here.
		            if (lastFrameTime == 0) {
		                lastFrameTime = System.currentTimeMillis();
		            } else if ((System.currentTimeMillis() - lastFrameTime) > Integer.parseInt(wait)) {
		                // A negative result ends the event and a random idle event replaces it; if
		                // no idle event exists, update returns with the ended event still current.
		                if (currentEvent.next() < 0) {
		                    currentEvent = pickEvent(0);
		                    if (currentEvent == null)
		                        return;
		                    currentEvent.reset();
		                }
		                f = getComponentById(currentEvent.getCurrent());
		                lastFrameTime = System.currentTimeMillis();
		            }
		        } else {
		            // No component has the current id, so the event advances at once without
		            // waiting on a delay.
		            if (currentEvent.next() < 0) {
		                currentEvent = pickEvent(0);
		                if (currentEvent != null)
		                    currentEvent.reset();
		            } 
        		}
        	}
        }     
    }


	@Override
	public boolean onPress(int x, int y) {
		super.onPress(x, y);
        return playEvent(pickEvent(2), 2);
	}


	@Override
	public boolean onShake() {
		super.onShake();
        // Picks from the action 1 events but checks sound flag 4 for this shake.
        return playEvent(pickEvent(1), 4);
	}
    
    
}
