package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

import mpob.MpobJavaMIDlet;

public final class IdleTimer extends Timer {
	private int idleSeconds=0;
	private MpobJavaMIDlet midlet;
	private boolean armed=false;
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
		   	    	if (!armed) idleSeconds++;
		   	    	
	        		if (!midlet.errorShown)
	        		{
	        			if (currentScreen==midlet.mainCanvas)
	        			{
	        				armed=false;
	        				if (idleSeconds<=PlaylistManager.getSleepMinutes()*60) return;
	        				midlet.showError();
	        			}
	        		}
	        		else
	        		{
	        			if (currentScreen==midlet.mainCanvas.messageCanvas)
	        			{
	        				armed=false;
	        				if (idleSeconds>1) 
	        				{
	        					if (midlet.mainCanvas.messageCanvas.message.equals(Strings.errorMessage))
	        						{
		        						midlet.mainCanvas.showStoppedCommands();
		        						midlet.errorShown=false;
	        						}
	        					midlet.showMain();
	        				}
	        				return;
	        			}
	        		}
		    	}
	        	// not waiting on a watched screen: restart counting
	        	armed=true;
	        	idleSeconds=0;
	        }
	    }, 0, 1000);
	}
	public final void arm()
	{
		armed=true;
		idleSeconds=0;
	}
	public final void disarm()
	{
		idleSeconds=0;
		armed=false;
	}
}
