/*
 * Turns Android gamepad key and motion events into writes to a native key-state table through
 * NativeFunctions, with one block of 64 slots per player. Each input device ID is bound lazily to
 * a Player holding an ID from 0 to 3, and keystateIndex turns that ID and a slot offset into the
 * native index. The binding is made by getOrCreatePlayer, which the key handlers, the motion
 * handler, device callbacks and the periodic OnUpdate extension call all share. Player IDs are
 * remembered per device descriptor, or per name on older systems, so a reconnecting controller
 * gets its old ID back when it is still free. start must run first, because it creates every map
 * and the InputController that pause and resume stop and restart.
 */
package com.allatia;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.allatia.input.InputController;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves at once as the InputController listener, the extension handler that receives OnUpdate,
 * and the key mapper that computes native indices.
 */
public class DefaultController implements InputController.InputListener, ExtensionHandler, KeyMapper
{    
    
    private void log(String msg) {
        JNexusInterface.log("DefaultController: " + msg);
    }
    
    /**
     * Created in start, stopped on pause and restarted on resume, and fed every motion event
     * before it is decoded here.
     */
    InputController inputManager;
    HashMap<Integer, Integer> keyMap;
    /**
     * Last seen value of each axis, used only to log changes; it is one array for all devices.
     */
    float[] axisValues;
    
    /**
     * Gamepad count from the previous OnUpdate, so the summary line is logged only when the count
     * changes.
     */
    int deviceCount = 0;

    /**
     * Number of axis indices, from 0 up, scanned by the change-logging loop in handleMotion, and
     * the size of axisValues.
     */
    final int AXIS_COUNT = 48; 

    /**
     * Cleared after the first OnUpdate, so per-device logging happens only once.
     */
    boolean verbose = true;
    
    @Override
    public void start(JNexusInterface activity_) {
        // Instance our players HashMap
        players = new HashMap<Integer, DefaultController.Player>();
        // Every handler reaches these maps through getOrCreatePlayer, so they are built before the
        // listener is registered.
        savedPlayerIds = new HashMap<String, Integer>();
        
        inputManager = InputController.InputControllerFactory.create(activity_);
        inputManager.registerListener(this, null);
        
        // Maps Android key codes to slot offsets within a player's block; the key handlers act
        // only on these codes plus BACK, and D-pad offsets 10 to 13 are the same slots the hat
        // axes drive in handleMotion.
        keyMap = new HashMap<Integer, Integer>();
        
        // Gamepad key code to keystate key
        keyMap.put(KeyEvent.KEYCODE_BUTTON_A, 26);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_B, 27);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_X, 28);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_Y, 29);
        keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 12);
        keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 13);
        keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 11);
        keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 10);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_START, 20);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_L1, 24);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_R1, 25);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, 22);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, 23);
        
        axisValues = new float[AXIS_COUNT];

    }
    
    @Override
    public void stop(JNexusInterface activity_) {
    }
    
    @Override
    public void pause(JNexusInterface activity_) {
        inputManager.stop();       
    }
    
    @Override
    public void resume(JNexusInterface activity_) {
        inputManager.start();
    }
    
    @Override
    public void destroy(JNexusInterface activity_) {
    }
    
    @Override
    public void postStart(JNexusInterface activity_) {
        // NOP
    }
    
    @Override
    public String CallExtension(Object instance_, String command_, String arg_) {
        // Every command, OnUpdate included, returns NOTPROCESSED; only OnUpdate does any work.
        if(command_.compareTo("OnUpdate") == 0) {
            int[] ids = InputDevice.getDeviceIds();
            int gamepadCount = 0;
            for(int i = 0; i < ids.length; ++i) {
                InputDevice dev = InputDevice.getDevice(ids[i]);
                // The mask test needs every bit of SOURCE_JOYSTICK, so devices that only partly
                // match are neither counted nor bound to a player.
                if(dev != null && (dev.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                	// Force entities activation
                	Player player = getOrCreatePlayer(dev.getId());
                	// The first time OnUpdate sees a player, it writes 1 to offset 0 of that
                	// player's block, for example index 928 for player 2, and then marks the
                	// player so this happens once per Player object.
                	if(!(player.isInitialized())) {                		
                        // Try to force player activation
                        NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 0), 1);
                        player.markInitialized();
                	}
                	++gamepadCount;
                }
                
                if(verbose) {
                    if(dev != null) {
                        log("device " + ids[i] + " is " + dev.toString());
                    } else {
                        log("device " + ids[i] + " is null");
                    }
                }
            }
            // A count that stays the same logs nothing; the first call logs whenever at least one
            // gamepad is found, since deviceCount starts at 0.
            if(deviceCount != gamepadCount) {
                log(ids.length + " devices found ( " + gamepadCount + " gamepads)");
            }
            deviceCount = gamepadCount;
            verbose = false;
        }
        return "NOTPROCESSED";
    }
    
    
    @Override
    public boolean handleMotion(MotionEvent ev_) {
        // The event goes to the InputController whatever its source or action, before it is
        // decoded here.
        inputManager.handleMotionEvent(ev_);
        
        boolean handled = true;
        
        if ((ev_.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            // Only ACTION_MOVE from a joystick is decoded and reported as handled; every other
            // event returns false.
            switch(ev_.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Process movement events
                    Player player = getOrCreatePlayer(ev_.getDeviceId());

                    log("onGenericMotionEvent ACTION_MOVE " + ev_ + " player ID is " + player.getPlayerId());
                    
                    final float DEADZONE = 0.2f;
                    
                    float[] leftStick = new float[2];
                    leftStick[0] = ev_.getAxisValue(MotionEvent.AXIS_X);
                    leftStick[1] = ev_.getAxisValue(MotionEvent.AXIS_Y);
                    
                    float[] rightStick = new float[2];
                    rightStick[0] = ev_.getAxisValue(MotionEvent.AXIS_Z);
                    rightStick[1] = ev_.getAxisValue(MotionEvent.AXIS_RZ);
                    
                    float[] hatStick = new float[2];
                    hatStick[0] = ev_.getAxisValue(MotionEvent.AXIS_HAT_X);
                    hatStick[1] = ev_.getAxisValue(MotionEvent.AXIS_HAT_Y);
                    
                    // Only the sticks get the radial deadzone; the hat values are compared
                    // directly against the 0.2 threshold below.
                    applyRadialDeadzone(leftStick,  DEADZONE);
                    applyRadialDeadzone(rightStick, DEADZONE);

                    // Slot offsets 4 to 7 carry the scaled stick axes as floats; the same slots
                    // also get 0 or 1 integer writes further down.
                    NativeFunctions.update_keystate_f(keystateIndex(player.getPlayerId(), 4), leftStick[0]);
                    NativeFunctions.update_keystate_f(keystateIndex(player.getPlayerId(), 5), leftStick[1]);
                    NativeFunctions.update_keystate_f(keystateIndex(player.getPlayerId(), 6), rightStick[0]);
                    NativeFunctions.update_keystate_f(keystateIndex(player.getPlayerId(), 7), rightStick[1]); 
                    
                    // Triggers
                    float ltrigger = mergeAxes(applyDeadzone(ev_.getAxisValue(MotionEvent.AXIS_BRAKE), 0.1f), // Merge axes
                                               applyDeadzone(ev_.getAxisValue(MotionEvent.AXIS_LTRIGGER), 0.1f));
                    
                    // Each trigger is read from two axes, brake or gas plus the trigger axis; each
                    // passes a 0.1 deadzone and mergeAxes keeps the larger value.
                    float rtrigger = mergeAxes(applyDeadzone(ev_.getAxisValue(MotionEvent.AXIS_GAS), 0.1f), // Merge axes
                                               applyDeadzone(ev_.getAxisValue(MotionEvent.AXIS_RTRIGGER), 0.1f));
                    
                    NativeFunctions.update_keystate_f(keystateIndex(player.getPlayerId(), 1), ltrigger);
                    NativeFunctions.update_keystate_f(keystateIndex(player.getPlayerId(), 2), rtrigger);
                    
                    // Simulate button presses for triggers
                    final float TRIGGER_DEADZONE = 0.2f;
                    // Slots 1 and 2 hold both the float trigger value and a pressed flag that is 1
                    // only once the merged value passes 0.2.
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 1), ltrigger > TRIGGER_DEADZONE ? 1 : 0);
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 2), rtrigger > TRIGGER_DEADZONE ? 1 : 0);
                    
                    // Simulate D-Pad on hat
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 12), hatStick[0] < -TRIGGER_DEADZONE ? 1 : 0);
                    // A hat x below -0.2 presses offset 12 and above 0.2 presses offset 13; a y
                    // below -0.2 presses 10 and above 0.2 presses 11, the same slots as the D-pad
                    // keys in keyMap.
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 13), hatStick[0] >  TRIGGER_DEADZONE ? 1 : 0);
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 10), hatStick[1] < -TRIGGER_DEADZONE ? 1 : 0);
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 11), hatStick[1] >  TRIGGER_DEADZONE ? 1 : 0);
 
                    
                    // Simulate buttons on any stick change
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 4), Math.abs(leftStick[0]) > TRIGGER_DEADZONE ? 1 : 0);
                    // These flags test the stick values after radial scaling, so a raw x of 0.3 on
                    // a stick at rest otherwise scales to 0.125 and stays unpressed.
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 5), Math.abs(leftStick[1]) > TRIGGER_DEADZONE ? 1 : 0);
                    
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 6), Math.abs(rightStick[0]) > TRIGGER_DEADZONE ? 1 : 0);
                    NativeFunctions.update_keystate_i(keystateIndex(player.getPlayerId(), 7), Math.abs(rightStick[1]) > TRIGGER_DEADZONE ? 1 : 0); 

                    
                    // Because axisValues is shared, alternating events from two controllers log
                    // every differing axis as a change.
                    for(int f = 0; f < AXIS_COUNT; ++f) {
                        float current = ev_.getAxisValue(f);
                        float previous = axisValues[f];
                        
                        axisValues[f] = current;
                        if(previous != current) {
                            log("Axis " + f + " changed from " + previous + " to " + current);
                        }
                    }
                    
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        
        
        return handled;
    }
    
    
    @Override
    public boolean handleTouch(MotionEvent ev_) {
        // Touch events are never consumed.
        return false;
    }
    
    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event_) {
        boolean handled = false;
                
        log("onKeyUp(" + keyCode + ", " + event_ + ")");
        
       // BACK is consumed with no key-state write, so it never reaches the default handling.
       if(keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true; // NOP            
        } else if(keyMap.containsKey(keyCode)) {            
            int dev_id = event_.getDeviceId();
            if(dev_id != -1) { // sanity (real device)
                Player player = getOrCreatePlayer(dev_id);

               // containsKey above guarantees a value here, so the unboxing cannot meet null.
               int key = keyMap.get(keyCode);
               int index = keystateIndex(player.getPlayerId(), key);
               log("Keycode " + key + " is " + index);

                // Release writes 0 to the slot, while handleKeyDown writes 3 to the same index.
                NativeFunctions.update_keystate_i(index, 0);
                handled = true;
            }
        }
        return handled;
    } 
 
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event_) {
        boolean handled = false;            

        log("onKeyDown(" + keyCode + ", " + event_ + ")");

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true; // NOP
        } else if(keyMap.containsKey(keyCode)) {
            int dev_id = event_.getDeviceId();
            if(dev_id != -1) { // sanity (real device)
                Player player = getOrCreatePlayer(dev_id);

                int key = keyMap.get(keyCode);
                int index = keystateIndex(player.getPlayerId(), key);
                log("Keycode " + key + " is " + index);

                // Any repeat of a held key rewrites 3, so the slot stays set until the key-up
                // arrives.
                NativeFunctions.update_keystate_i(index, 3);
                handled = true;
            }
        }
        return handled;
    }
     
    @Override
    public int keystateIndex(int playerId_, int keycode_) {
        // Each player owns 64 consecutive slots starting at 800; for example player 1 with button
        // A (offset 26) gives 64 + 800 + 26 = 890.
        return (playerId_ * 64) + (800 + keycode_);
    }
    
    @Override
    public void onDeviceAdded(int dev_id) {
        // Binds a player as soon as the device appears, so its ID is chosen before any input
        // arrives.
        getOrCreatePlayer(dev_id);
    }
    
    @Override
    public void onDeviceRemoved(int dev_id) {
        // Drops the player so its ID is free again; the controller reclaims its saved ID on
        // reconnect unless a live player took it meanwhile.
        removePlayer(dev_id);
    }
    
    @Override
    public void onDeviceChanged(int dev_id) {                
        
        // The binding is dropped, and the next event or OnUpdate rebuilds it with a fresh
        // InputDevice lookup and key.
        removePlayer(dev_id);
    }    
    
    /* DefaultController specific */
    
    private void removePlayer(int devId_) {
        // Only the live binding is removed; the entry in savedPlayerIds stays so getOrCreatePlayer
        // can later hand the same ID back.
        players.remove(devId_);
    }    
    
    // Player IDs last used by each controller, keyed by descriptor or name
    private Map<String, Integer> savedPlayerIds;
    
    /**
     * A known device ID returns its Player at once; otherwise the saved ID for the device key is
     * reused unless a live player holds it, and a free ID is picked if not. The new Player is
     * stored under the device ID, and its key is saved only when a key exists and no collision
     * occurred.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Player getOrCreatePlayer(int devId_) {
        Player player = players.get(devId_);
        if(player == null) {
            // Get a device handler from ID
            InputDevice dev = InputDevice.getDevice(devId_);
            
            Integer playerId = null;
            // An unknown device leaves both values null, so it gets a free ID that is never saved.
            String playerKey = null; // null == dev not found
            
            if(dev != null) {
                // Jelly Bean + has access to an interesting "Descriptor"
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    log("Version >= Jelly Bean");
                    playerKey = dev.getDescriptor();
                } else { // Older devices have no descriptor
                    log("Version < Jelly Bean");
                    // Two controllers with the same name share one key, so the second one hits the
                    // collision check below and gets a free ID that is not saved.
                    playerKey = dev.getName(); // get device name if available
                }                
                
                // If the controller was ever used, loads its old ID.
                playerId = savedPlayerIds.get(playerKey);
            }
            
            if(playerId != null) {
                // Make sure the player ID was not used already.
                for(Map.Entry<Integer, Player> p : players.entrySet()) {
                    Player pl = p.getValue();
                    if(pl != null) {
                        if(pl.getPlayerId() == playerId) {
                            playerId = null;
                            // Clearing the key keeps the live holder's saved entry from being
                            // overwritten with this device's new ID.
                            playerKey = null;
                            break;
                        }
                    }                 
                }
            }
                       
            if(playerId != null) {
                player = new Player(playerId);
                if(playerKey != null) {
                    // The entry is removed here and written back below with the same ID, so a
                    // reclaimed ID stays saved.
                    savedPlayerIds.remove(playerKey);
                }
            } else {
                // Controller was never/can't be saved.
                player = new Player(findFreePlayerId());
            }
            
            
            log("New Player ( dev_id :" + devId_ + ") = " + player.getPlayerId());
            players.put(devId_, player);
            // The device may be null when the lookup failed; the Player still gets an ID.
            player.setDevice(dev);
            
            // Remember controllers IDs
            if(playerKey != null) {
                savedPlayerIds.put(playerKey, player.getPlayerId());
            }
        }
        return player;
    }
    
    
    /**
     * Merges two axes: the larger magnitude wins if both point the same way, else 0.
     */
    public float mergeAxes(float axis1_, float axis2_) {
        // For example (0.5, 0.8) gives 0.8 and (-0.2, -0.7) gives -0.7, while (0.4, -0.6) gives 0.
        float res = 0.f;
        
        float sig1 = Math.signum(axis1_);
        float sig2 = Math.signum(axis2_);
        
        // A zero axis takes the other's sign, so (0, -0.3) yields -0.3 instead of being treated as
        // a disagreement.
        if(sig1 == 0) sig1 = sig2;
        if(sig2 == 0) sig2 = sig1;
        
        if(sig1 == sig2) {
            res = Math.max(Math.abs(axis1_), Math.abs(axis2_)) * sig1;
        }
        
        return res;
    }
    /**
     * Scale input axis' values specific to a deadzone.
     */
    public void applyRadialDeadzone(float[] axis, float threshold) {
        float x = axis[0];
        float y = axis[1];
        
        // With threshold 0.2, (0.3, 0.4) has length 0.5 and is scaled by (0.5 - 0.2) / 0.8 = 0.375
        // to (0.225, 0.3); a full-length input such as (0.6, 0.8) comes out unchanged.
        float length = (float) Math.sqrt((x * x) + (y * y));
        
        // Length is zero only when both axes are zero, and that case lands here, so the division
        // by length below never sees zero.
        if (length < threshold) {
            axis[1] = 0.0f;
            axis[0] = 0.0f;
        } else {
            axis[0] = (x * (1 / length) * (length - threshold) / (1 - threshold));
            axis[1] = ((length - threshold) * (y * (1 / length))) / (1 - threshold);
        }
    }
    
    /**
     * Values whose magnitude is under the threshold return 0; otherwise, with a threshold of 0.1,
     * an input of 1.0 becomes 0.9 after the first step and 0.9 × (0.8 / 0.9) = 0.8 after the
     * second.
     */
    public float applyDeadzone(float value_, float threshold) {
        float res = 0.0f;
        
        // If out of threshold
        if(Math.abs(value_) >= threshold) {
            res = value_;
            
            res = res - (res * threshold);
            res = res * ((res - threshold) / (1 - threshold));
        }               
        
        return res;
    }
    
    
    // Players by device ID
    private Map<Integer, Player> players;
    
    // A player bound to an input device.
    class Player {        
        // Input device, null if it was not found.
        InputDevice device;
        
        int index;
        
        int playerId;
        
        /**
         * Set by OnUpdate after it writes the activation flag, and reset only when a new Player
         * object replaces this one.
         */
        boolean initialized;
        
        public Player(int playerId_) {
            playerId = playerId_;
            initialized = false;
        }
        
        public int getPlayerId() {
            return playerId;
        }
        
        public boolean isInitialized() {
            return initialized;
        }
        
        public void markInitialized() {
            initialized = true;
        }
        
        public void setDevice(InputDevice dev) {
            device = dev;
        }
        
    }
    
    /**
     * Returns the lowest player ID below 4 that no registered player uses,
     * or 3 if all of them are taken.
     */
    private int findFreePlayerId() {
        
        // Returns the first ID from 0 to 3 that no entry in players uses, scanning each candidate
        // against all live players.
        int foundID = 0;       
        
        int j = 0;
        for( ; j < 4; ++j) {
            boolean identifierFound = true;
            for(Map.Entry<Integer, Player> pn : players.entrySet()) {
                if(pn.getValue().getPlayerId() == j) {
                    identifierFound = false;
                    break;
                }
            }
            
            // Assigned on every pass, so when all four IDs are taken the loop ends with 3, which
            // may then be shared by two players.
            foundID = j;
            
            if(identifierFound) {
                log("Found new player ID: " + foundID);
                int i = 0;
                
                // Debug: List all running players.
                for(Map.Entry<Integer, Player> pn : players.entrySet()) {
                    log("  player " + i + ": " + pn.getValue().getPlayerId());
                    ++i;
                }                
                break;
            }
            
        }
        
        return foundID;
    }    
}
