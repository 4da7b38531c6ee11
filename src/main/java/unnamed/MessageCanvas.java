/*
 * Draws a framed panel with the current message and runs a small state machine on that message
 * text. Key presses and commands move the message back to the idle state and restart the MIDlet's
 * idle timer, except in the closed state (and busy, for keys). setMessage must be called before
 * the canvas is painted or receives input, because paint, keyPressed and commandAction all read
 * message.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import mpob.MpobJavaMIDlet;

/**
 * The MessageCanvas.
 */
public final class MessageCanvas
    extends Canvas implements CommandListener {

    /** The midlet. */
    private MpobJavaMIDlet midlet;

    /** The message. */
    public String message;

    /** The Cancel Command. */
    private static final Command primaryCommand = 
        new Command( Strings.CANCEL_LABEL, Command.CANCEL, 1 );

    /**
     * This has an empty label and OK type, and is only added on Sony Ericsson devices while
     * waiting; choosing it there returns to idle.
     */
    private static final Command secondaryCommand = 
        new Command( "", Command.OK, 1 );

    /**
     * Constructor - Constructs the canvas.
     *
     * @param midlet the MIDlet.
     */
    public MessageCanvas( final MpobJavaMIDlet midlet ) {
        super();
        setTitle( Strings.APP_TITLE );
        this.midlet = midlet;
        setCommandListener( this );
    }

    /**
     * Draw message on the canvas.
     *
     * @param graphics the graphics context.
     */
    public final void paint( final Graphics graphics ) {
        int w = getWidth();
        int h = getHeight();

        graphics.setColor( 255, 255, 255 );
        graphics.fillRect( 0, 0, w, h );

        // Margins are 3% of width and 15% of height, rounded by adding .5 before truncation; e.g.
        // w=176 gives 5.78, so 5, and h=208 gives 31.7, so 31.
        int xoffset = (int)(w * .03 + .5);
        int yoffset = (int)(h * 0.15 + .5);

        graphics.setColor( 0, 0, 0 );
        graphics.drawRect(
            xoffset,
            yoffset,
            w - xoffset * 2,
            h - yoffset * 2 );
        graphics.setColor( 200, 200, 255 );
        graphics.drawRect(
            xoffset + 2, yoffset + 2,
            w - xoffset * 2 - 4,
            h - yoffset * 2 - 4 );
        // The fill starts 3 px in and is 6 px narrower, so it sits inside the lighter frame drawn
        // at a 2 px inset without covering it.
        graphics.setColor( 214, 227, 245 );
        graphics.fillRect(
            xoffset + 3,
            yoffset + 3,
            w - xoffset * 2 - 6,
            h - yoffset * 2 - 6 );
        graphics.setColor( 0, 0, 0 );
        graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL,
              Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );
        // The message is drawn as one unwrapped line, 5 px inside the outer frame.
        graphics.drawString( message, xoffset + 5, yoffset + 5,
            Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Sets the message.
     *
     * @param message text to show.
     */
    public final void setMessage( final String message ) {
        this.message = message;

        // Cancel (and the extra OK) are offered only while waiting; any other message removes
        // them.
        if( message.equals( Strings.STATE_WAITING ) ) {
            addCommand( primaryCommand );
            if( MpobJavaMIDlet.isSonyEricsson() ) {
                addCommand( secondaryCommand );
            }
        } else {
            removeCommand( primaryCommand );
            if( MpobJavaMIDlet.isSonyEricsson() ) {
                removeCommand( secondaryCommand );
            }
        }
    }

    /**
     * Cancels or provides user input.
     *
     * @param keyCode the Key Code.
     */
    public final void keyPressed( final int keyCode ) {
        // Keys are ignored while closed or busy; otherwise any key, including while waiting,
        // resets to idle.
        if( !(message.equals( Strings.STATE_CLOSED ) ||
              message.equals( Strings.STATE_BUSY )) ) {
            setMessage( Strings.STATE_IDLE );
            repaint();
            midlet.restartIdleTimer();
        }
    }

    public final void commandAction( 
        final Command command, 
        final Displayable displayable )
    {
        if( message.equals( Strings.STATE_WAITING ) ) {
            if( command == primaryCommand ) {
                setMessage( Strings.STATE_CLOSED );
            } else {
                setMessage( Strings.STATE_IDLE );
            }
        } else if( message.equals( Strings.STATE_CLOSED ) ) {
            // Closed is final here: no repaint and no idle timer restart.
            return;
        } else {
            // return to the idle message
            setMessage( Strings.STATE_IDLE );
        }
        repaint();
        midlet.restartIdleTimer();
    }
}
