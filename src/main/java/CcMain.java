/*
 * Entry point of the MIDlet: it holds shared text buffers, wraps message text into the board
 * view's display lines, and keeps a sound flag and one saved game in the record store "M". Text
 * flows from showMessage through layoutText into wrapText, which fills the renderer's menuLines
 * and itemCount and returns the height in pixels. Saving and loading share the static streams and
 * store, and each writer must emit fields in exactly the order its reader consumes them. A unit
 * reference is stored as its index in GameCanvas.units, with 8 meaning none. The sound flag lives
 * in one record (id 1 by default) and the game in another (id 2 by default).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class CcMain extends MIDlet
  {
    static public String version;
    static public boolean soundOn = true;
    static public CcMain instance;
    static public GameCanvas canvas;
    /**
     * Holds the text being wrapped, with spaces dropped and arguments substituted; wordStarts
     * indexes into it and wordWidths holds each word's pixel width.
     */
    static public char[] scratchChars;
    static public int[] wordWidths;
    static public int[] wordStarts;
    static public ByteArrayOutputStream byteOut;
    static public DataOutputStream dataOut;
    static public ByteArrayInputStream byteIn;
    static public DataInputStream dataIn;
    static public RecordStore store;
    /**
     * Starts at 2 and is replaced by the id addRecord returns whenever setRecord on the current id
     * fails.
     */
    static public int recordId = 2;
    static public int soundRecordId = 1;
    
    public CcMain ()
      {
        // A wrapped text must stay within 512 stored characters and 127 words, since wrapText
        // writes into these arrays without bounds checks.
        scratchChars = new char [ 512 ];
        wordWidths   = new int  [ 128 ];
        wordStarts   = new int  [ 128 ];
        version = getAppProperty ( "MIDlet-Version" );
        instance = this;
      }
    
    public final void startApp ( )
      {
        // When the store or the sound record is missing, saveSound creates the store with the
        // default soundOn of true, so later opens with create set to false can succeed.
        if ( !loadSound ( ) )
          saveSound ( );
        // startApp runs again after a pause, so the canvas is created and started only once.
        if ( canvas == null )
          {
            canvas = new GameCanvas ( );
            canvas.start ( this );
          }
      }

    public final void destroyApp ( boolean unconditional )
      {
        canvas = null;
        scratchChars = null;
        wordWidths = null;
        wordStarts = null;
      }

    public final void pauseApp ( )
      {
        // Pausing only sets a flag on the canvas; the canvas keeps running its own logic.
        if ( canvas != null )
          canvas.paused = true;
      }

    public static void quit ( )
      {
        try
          {
            // Any exception from shutdown is swallowed, so quit never throws.
            instance.destroyApp ( true );
            instance.notifyDestroyed ( );
            instance = null;
          }
        catch ( Exception ex )
          {
          }
      }
    
    public static int showMessage ( int textIndex )
      {
        BoardView renderer = GameCanvas.engine;
        // the negated index shows the same message after refreshing the board offset
        if ( textIndex == -105 )
          {
            textIndex = 105;
            Square.clearMarks ( );
            // Clamps the board offset so it does not pass the last column offset for the current
            // unit.
            renderer.boardOffset = Math.min ( renderer.boardOffset, BoardView.lastColumnOffset ( GameCanvas.currentUnit, 6 ) );
          }
        return layoutText ( GameStrings.texts [ textIndex ] );
      }

    public static int layoutText ( String text )
      {
        BoardView renderer = GameCanvas.engine;
        // Wraps at 219 pixels; the scroll limit is the text height minus 260, e.g. 15 lines of 19
        // pixels give 285 and a limit of 25, and text that fits gives a negative limit.
        int height = wrapText ( 219, text );
        renderer.scrollLimit = height - 262 + 2;
        renderer.scrollOffset = 0;
        BoardView.needsRepaint = true;
        return height;
      }
    
    public static int wrapText ( int wrapWidth, String text )
      {
        // cx is the next write position in scratchChars and nWords counts finished words.
        int cx = 0, nWords = 0, len = text.length ( );
        int cy = 0, tsCount;
        BoardView renderer;
        
        (renderer = GameCanvas.engine).itemCount = 0;
        // Clears the first 50 lines because the flush step below appends to a non-null line
        // instead of replacing it.
        for ( int i = 0; i < 50; i ++ )
          renderer.menuLines [i] = null;
        
        char[] chars = text.toCharArray ( );
        
        Font f = BoardView.font;
        wordStarts [0] = 0;
        for ( int i = 0; i < len; i ++ )
          switch ( chars [i] )
          {
            // A space closes the current word by measuring its characters in scratchChars; the
            // space itself is not stored, so two spaces in a row make an empty word.
            case ' ':
              wordWidths [nWords] = f.charsWidth ( scratchChars, wordStarts [nWords],
                cx - wordStarts [nWords] );
              wordStarts [ ++ nWords ] = cx;
              break;

            case '%':
              if ( (i + 1 < len) &&
                  (( chars [i + 1] >= '1' && chars [i + 1] <= '9' ) ||
                  ( chars [i + 1] >= 'a' && chars [i + 1] <= 'z' )) )
                {
                  // %1..%9 select arguments 0..8, %a..%z continue from 9
                  int index = chars [ ++ i ] - '1';
                  // For example '%a' gives 'a' - '1' = 48, and subtracting 39 gives index 9, so
                  // '%z' selects index 34.
                  if ( index > ( '9' - '1' ) ) index -= ( 'a' - '9' - 1 );
                  String name = GameCanvas.messageArgs [ index ];
                  tsCount = name.length ( );
                  char[] sub = name.toCharArray ( );
                  // Substituted argument text is split into words at its spaces just like the main
                  // text.
                  for ( int j = 0; j < tsCount; j ++ )
                    switch ( sub [j] )
                      {
                        case ' ':
                          wordWidths [nWords] = f.charsWidth ( scratchChars, wordStarts [nWords],
                              cx - wordStarts [nWords] );
                          wordStarts [ ++ nWords ] = cx;
                          break;

                        default:
                          scratchChars [ cx ++ ] = sub [j];
                          break;
                      }

                  // Leaves the outer switch, skipping the selector character already consumed by
                  // the increment above.
                  break;
                }
              else
                {
                  // A '%' not followed by 1-9 or a-z is kept as a literal character.
                  scratchChars [ cx ++ ] = chars [i];
                  break;
                }

            // A '#' closes the current word and opens a one-character word of width 0 holding the
            // '#', which falls through to the default branch that copies it; the wrap loop treats
            // that word as a forced line break.
            case '#':
              wordWidths [nWords] = f.charsWidth ( scratchChars, wordStarts [nWords],
                        cx - wordStarts [nWords] );
              wordStarts [ ++ nWords ] = cx;
              wordWidths [nWords] = 0;
              wordStarts [ ++ nWords ] = cx + 1;

            default: scratchChars [ cx ++ ] = chars [i]; break;
          }
        // Closes the last word; the extra wordStarts entry marks the end so every word's length is
        // the next start minus its own.
        wordWidths [nWords] = f.charsWidth ( scratchChars, wordStarts [nWords],
                  cx - wordStarts [nWords] );
        wordStarts [ ++ nWords ] = cx;
        
        int start = 0, tw = 0;
        
        // The loop runs one step past the last word so that the final step flushes the pending
        // line. A word joins the line while its width plus a 3-pixel gap keeps the total under
        // wrapWidth - 8 (211 for 219) and it is not a '#'.
        for ( int i = 0; i <= nWords; i++ )
          if ( i < nWords && tw + 3 + wordWidths [i] < wrapWidth - 8 &&
              scratchChars [ wordStarts [i] ] != '#' )
            tw += 3 + wordWidths [i];
          else
            {
              // Flushes words start..i-1 into the current line joined by single spaces; '#' words
              // contribute no text.
              for ( int j = start; j < i; j++ )
                switch ( scratchChars [ wordStarts [j] ] )
                  {
                    default:
                      if ( renderer.menuLines [renderer.itemCount] == null )
                        renderer.menuLines [renderer.itemCount] = new String ( scratchChars,
                            wordStarts [j], wordStarts [j + 1] - wordStarts [j] );
                      else
                        renderer.menuLines [renderer.itemCount] = new StringBuffer ( ).append (
                            renderer.menuLines [renderer.itemCount] ).append ( " " ).append (
                            new String ( scratchChars, wordStarts [j],
                            wordStarts [j + 1] - wordStarts [j] ) ).toString ( );
                      break;

                    case '#':
                      break;
                  }

              // A line is counted, at 19 pixels each, when it got text or when this is not the
              // final step.
              if ( renderer.menuLines [renderer.itemCount] != null || i < nWords )
                {
                  cy += 19;
                  renderer.itemCount ++;
                }
              // The word that did not fit opens the next line, with its width counted without the
              // leading gap.
              tw = wordWidths [i];
              start = i;
            }
        
        new StringBuffer ( );
        BoardView.needsUpdate = true;
        // Returns the total height, i.e. 19 pixels per counted line.
        return cy;
      }

    /**
     * True only when the store opens without being created and the game record can be read; the
     * store is closed and the field cleared either way.
     */
    public static boolean hasSavedState ( )
      {
        boolean exists = false;
        try
          {
            store = RecordStore.openRecordStore ( "M", false );
            // Get record and check whether is exist
            store.getRecord ( recordId );
            exists = true;
          }
        catch ( Exception ex )
          {
          }
        try
          {
            store.closeRecordStore ( );
          }
        catch ( Exception ex )
          {
          }
        store = null;
        return exists;
      }
    
    /**
     * Writes the unit's index among the first 8 slots, or 8 when it is null or not found, which
     * readUnitRef turns back into null.
     */
    public static void writeUnitRef ( Unit unit ) throws Exception
      {
        int i = 0;
        for ( ; i < 8; i++ )
          if ( GameCanvas.units [i] == unit )
            break;
        dataOut.writeInt ( i );
      }
    
    public static void writeUnit ( Unit unit ) throws Exception
      {
        if ( unit == null )
          {
            dataOut.writeByte ( 8 );
            return;
          }
        // Flag bits: 1 bankrupt, 2 in jail, 4 human. Their sum is at most 7, so the value 8
        // written for an empty slot cannot clash.
        dataOut.writeByte ( ( unit.bankrupt ? 0x1 : 0x0 ) + ( unit.inJail ? 0x2 : 0x0 ) +
            ( unit.isHuman ( ) ? 0x4 : 0x0 ) );
        // Field order here must match readUnit.
        dataOut.writeUTF ( unit.name );
        dataOut.writeInt ( unit.token );
        dataOut.writeInt ( unit.count );
        dataOut.writeInt ( unit.position );
        dataOut.writeInt ( unit.jailTurns );
        dataOut.writeInt ( unit.trackPosition );
        dataOut.writeInt ( unit.worth );
        dataOut.writeInt ( unit.debt );
        dataOut.writeInt ( unit.money );
      }
    
    public static void writeUnits ( Unit[] units ) throws Exception
      {
        for ( int i = 0; i < units.length; i++ )
          writeUnit ( units [i] );
      }
    
    public static void writeSquares ( Square[] squares ) throws Exception
      {
        for ( int i = 0; i < squares.length; i++ )
          {
            writeUnitRef ( squares [i].owner );
            dataOut.writeInt ( squares [i].houses );
            dataOut.writeByte ( squares [i].mortgaged ? 0x1 : 0x0 );
          }
      }
    
    /**
     * Stores the holder's index (8 when no unit holds the deck) followed by the card order.
     */
    public static void writeDeck ( CardDeck deck ) throws Exception
      {
        int i = 0;
        for ( ; i < 8; i++ )
          if ( deck.isHeldBy ( GameCanvas.units [i] ) )
            break;
        dataOut.writeInt ( i );
        for ( int j = 0; j < deck.deckOrder.length; j++ )
          dataOut.writeInt ( deck.deckOrder [j] );
      }
    
    public static void saveGame ( GameCanvas state )
      {
        try
          {
            byte[] value;  // The record
            
            // Holds the state's monitor while serializing so that code synchronizing on the same
            // object cannot change it mid-write.
            synchronized ( state )
              {
                byteOut = new ByteArrayOutputStream ( );
                dataOut = new DataOutputStream ( byteOut );
                writeUnits ( GameCanvas.units );
                dataOut.writeInt ( state.gameMode );
                dataOut.writeInt ( state.playerOffset );
                dataOut.writeInt ( state.repeatCount );
                dataOut.writeInt ( state.pressedKey );
                // writeByte keeps only the low 8 bits and loadGame's readByte sign-extends, so
                // these counts must stay within 0..127.
                dataOut.writeByte ( state.housesLeft );
                dataOut.writeByte ( state.hotelsLeft );
                dataOut.writeByte ( state.currentIndex );
                dataOut.writeByte ( state.humans );
                dataOut.writeByte ( state.players );
                // Flag bits 0x01 through 0x40 are decoded in the same positions by loadGame.
                dataOut.writeByte ( ( state.keyHeld ? 0x01 : 0x00 ) +
                    ( ( GameCanvas.repaintPending ) ? 0x02 : 0x00 ) +
                    ( ( state.hasMonopoly ) ? 0x04 : 0x00 ) +
                    ( ( state.passedGo ) ? 0x08 : 0x00 ) +
                    ( ( state.loading ) ? 0x10 : 0x00 ) +
                    ( ( state.initialized ) ? 0x20 : 0x00 ) +
                    ( ( state.running ) ? 0x40 : 0x00 ) );
                writeDeck ( state.chestDeck );
                writeDeck ( state.chanceDeck );
                writeSquares ( GameCanvas.squares );
                writeUnitRef ( GameCanvas.currentUnit );
                dataOut.writeLong ( state.timeoutMillis );

                dataOut.close ( );
                byteOut.close ( );
                value = byteOut.toByteArray ( );

                // Dump the byte array to the record store with the record id
                // If record exits,replace it 
                store = RecordStore.openRecordStore ( "M", true );
                // setRecord fails when the id does not exist, as in a freshly created store, and
                // the record is then added under a new id. Any other failure abandons the save
                // silently.
                try
                  {
                    store.setRecord ( recordId, value, 0, value.length );
                  }
                catch ( Exception ex )
                  {
                    // The record id may be different with old one,so 
                    // store the new record id for updateing.
                    recordId = store.addRecord ( value, 0, value.length );
                  }
              }
          }
        catch ( Exception ex )
          {
          }
        try
          {
            // Closing is attempted even after a failed save, and its errors are ignored.
            store.closeRecordStore ( );
          }
        catch ( Exception ex )
          {
          }
      }
    
    public static Unit readUnitRef ( ) throws Exception
      {
        int num = dataIn.readInt ( );
        Unit retval = null;
        
        if ( num != 8 )
          retval = GameCanvas.units [num];
        return retval;
      }
    
    /**
     * Builds a new Unit rather than updating the existing one; the third constructor argument is
     * true when the human bit is clear.
     */
    public static Unit readUnit ( Unit preUnit ) throws Exception
      {
        Unit unit = null;
        byte tb = dataIn.readByte ( );
        
        if ( tb == 8 )
          return null;
        
        String name = dataIn.readUTF ( );
        int token = dataIn.readInt ( );
        
        unit = new Unit ( name, token, ( tb & 0x4 ) == 0 );
        unit.bankrupt = ( tb & 0x1 ) != 0;
        unit.inJail = ( tb & 0x2 ) != 0;
        unit.count = dataIn.readInt ( );
        unit.position = dataIn.readInt ( );
        unit.jailTurns = dataIn.readInt ( );
        unit.trackPosition = dataIn.readInt ( );
        unit.worth = dataIn.readInt ( );
        unit.debt = dataIn.readInt ( );
        unit.money = dataIn.readInt ( );
        return unit;
      }
    
    /**
     * Each slot is replaced, becoming null where an empty slot was saved.
     */
    public static void readUnits ( Unit[] units ) throws Exception
      {
        for ( int i = 0; i < units.length; i++ )
          units [i] = readUnit ( units [i] );
      }
    
    public static void readSquares ( Square[] squares ) throws Exception
      {
        for ( int i = 0; i < squares.length; i++ )
          {
            squares [i].owner = readUnitRef ( );
            squares [i].houses = dataIn.readInt ( );
            squares [i].mortgaged = dataIn.readByte ( ) != 0;
          }
      }
    
    public static void readDeck ( CardDeck deck ) throws Exception
      {
        int holder = dataIn.readInt ( );
        // A holder index of 8 means no unit holds the deck.
        deck.holder = holder == 8 ? null : GameCanvas.units [holder];
        for ( int j = 0; j < deck.deckOrder.length; j++ )
          deck.deckOrder [j] = dataIn.readInt ( );
      }
    
    public static boolean loadGame ( GameCanvas state )
      {
        boolean loaded = false;
        //Fetch the state and dispatch it appropriately
        try
          {
            // Loading Record from RecordStore
            store = RecordStore.openRecordStore ( "M", false );
            // Get record and check whether is exist
            byte[] value = store.getRecord ( recordId );
            byteIn = new ByteArrayInputStream ( value );
            dataIn = new DataInputStream ( byteIn );
            
            // Units are read first because the deck holders, square owners and current unit read
            // later are indexes into this freshly loaded array.
            readUnits ( GameCanvas.units );
            state.gameMode = dataIn.readInt ( );
            state.playerOffset = dataIn.readInt ( );
            state.repeatCount = dataIn.readInt ( );
            state.pressedKey = dataIn.readInt ( );
            state.housesLeft = dataIn.readByte ( );
            state.hotelsLeft = dataIn.readByte ( );
            state.currentIndex = dataIn.readByte ( );
            state.humans = dataIn.readByte ( );
            state.players = dataIn.readByte ( );
            byte tb = dataIn.readByte ( );
            state.keyHeld = ( tb & 0x1 ) != 0;
            GameCanvas.repaintPending = ( tb & 0x2 ) != 0;
            state.hasMonopoly = ( tb & 0x4 ) != 0;
            state.passedGo = ( tb & 0x8 ) != 0;
            state.loading = ( tb & 0x10 ) != 0;
            state.initialized = ( tb & 0x20 ) != 0;
            state.running = ( tb & 0x40 ) != 0;
            readDeck ( state.chestDeck );
            readDeck ( state.chanceDeck );
            readSquares ( GameCanvas.squares );
            GameCanvas.currentUnit = readUnitRef ( );
            state.timeoutMillis = dataIn.readLong ( );

            dataIn.close ( );
            dataIn = null;
            byteIn.close ( );
            byteIn = null;
            // Set only after every field is read; a read that fails partway leaves the earlier
            // fields already overwritten and returns false.
            loaded = true;
          }
        catch ( Exception ex )
          {
          }
        try
          {
            store.closeRecordStore ( );
          }
        catch ( Exception ex )
          {
          }
        return loaded;
      }

    public static void clearSave ( )
      {
        try
          {
            // Deletes the whole store, sound record included, only when a game record exists, then
            // writes the sound flag again so the store exists for later loads.
            if ( hasSavedState ( ) == true )
              RecordStore.deleteRecordStore ( "M" );
            saveSound ( );
          }
        catch ( Exception ex )
          {
          }
      }
    
    public static void saveSound ( )
      {
        try
          {
            byte[] value;  // The record

            byteOut = new ByteArrayOutputStream ( );
            dataOut = new DataOutputStream ( byteOut );
            dataOut.writeBoolean ( soundOn );

            dataOut.close ( );
            byteOut.close ( );
            value = byteOut.toByteArray ( );

            // Dump the byte array to the record store with the record id
            // If record exits,replace it 
            store = RecordStore.openRecordStore ( "M", true );
            try
              {
                // In a freshly created store the first added record gets id 1, so rewriting the
                // sound flag after clearSave lands on the default soundRecordId.
                store.setRecord ( soundRecordId, value, 0, value.length );
              }
            catch ( Exception ex )
              {
                // The record id may be different with old one,so 
                // store the new record id for updateing.
                soundRecordId = store.addRecord ( value, 0, value.length );
              }
            store.closeRecordStore ( );
          }
        catch ( Exception ex )
          {
          }
      }
    
    /**
     * Returns false when the store or record is missing or cannot be read, which makes startApp
     * write the current flag.
     */
    public static boolean loadSound ( )
      {
        //Fetch the state and dispatch it appropriately
        try
          {
            // Loading Record from RecordStore
            store = RecordStore.openRecordStore ( "M", false );
            // Get record and check whether is exist
            byte[] value = store.getRecord ( soundRecordId );
            byteIn = new ByteArrayInputStream ( value );
            dataIn = new DataInputStream ( byteIn );
            
            soundOn = dataIn.readBoolean ( );
            
            dataIn.close ( );
            dataIn = null;
            byteIn.close ( );
            byteIn = null;
            store.closeRecordStore ( );
            return true;
          }
        catch ( Exception ex )
          {
            return false;
          }
      }
  }
