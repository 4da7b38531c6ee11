/*
 * Ticks every second while a sleep time is set (not -1): idle seconds counted on the main canvas
 * trigger showIdleMessage, and the message canvas is left for main after more than one second.
 * Other screens, or no sleep time, reset and hold the count; hold and restart reset it from
 * outside.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

import mpob.MpobJavaMIDlet;

public final class IdleTimer extends Timer {
	private int idleSeconds=0;
	private MpobJavaMIDlet midlet;
	private boolean held=false;
	public IdleTimer(MpobJavaMIDlet midlet)
	{
		super();
		this.midlet=midlet;

	    scheduleAtFixedRate(new TimerTask() {
	        public final void run() {
	        	Displayable currentScreen;
	        	if (PlaylistManager.getSleepMinutes()!=-1)
	        	{
		   	    	currentScreen=midlet.getCurrentScreen();
		   	    	if (!held) idleSeconds++;
		   	    	
	        		if (!midlet.idleMessageShown)
	        		{
	        			if (currentScreen==midlet.mainCanvas)
	        			{
	        				held=false;
	        				// With 5 sleep minutes the limit is 300, so the message shows on the
	        				// tick that reaches 301; falling through then resets and holds the
	        				// count.
	        				if (idleSeconds<=PlaylistManager.getSleepMinutes()*60) return;
	        				midlet.showIdleMessage();
	        			}
	        		}
	        		else
	        		{
	        			if (currentScreen==midlet.mainCanvas.messageCanvas)
	        			{
	        				held=false;
	        				if (idleSeconds>1) 
	        				{
	        					if (midlet.mainCanvas.messageCanvas.message.equals(Strings.errorMessage))
	        						{
		        						midlet.mainCanvas.showStoppedCommands();
		        						midlet.idleMessageShown=false;
	        						}
	        					midlet.showMain();
	        				}
	        				return;
	        			}
	        		}
		    	}
	        	// not waiting on a watched screen: restart counting
	        	held=true;
	        	idleSeconds=0;
	        }
	    }, 0, 1000);
	}
	public final void hold()
	{
		held=true;
		idleSeconds=0;
	}
	public final void restart()
	{
		idleSeconds=0;
		held=false;
	}
}
