/*
 * Runs the host side of a framed serial-line protocol that polls a list of terminals in turn and
 * uploads files to them or downloads files from them. A table-driven state machine maps each state
 * and event pair to a next state and a StateAction. EventOccurs runs that action on one shared
 * STD_Timer: every poll_speed ms while polling, otherwise once after rxtx_delay. serialEvent reads
 * one DLE STX … DLE ETX BCC frame, or a two-byte DLE reply, into received_data and turns it into
 * the next event. The inner actions read that array, build outgoing frames with doubled DLE bytes,
 * and read or write files, reporting progress and messages to a native library or to Java
 * listeners. Callers fill the poll list and call StartListNeto, or use Download, Upload or
 * UpDownload, which do both for one terminal and mark the run as single.
 */
package neto;

import IrDA_Factory.IrDADevice;
import IrDA_Factory.IrDAFactory;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import std.STD;
import std.STD_Timer;
import std.STD_TimerTask;
import std.StateAction;

/**
 * Only the first constructed instance builds the state machine and port list; it registers itself
 * as the port's event listener each time OpenPort succeeds.
 */
public class NetO implements SerialPortEventListener {

    /**
     * Frames start with DLE STX and end with DLE ETX plus a block check byte; short replies are
     * DLE followed by ACK, NAK or EOT, and a poll ends in DLE ENQ. A DLE inside frame data is sent
     * twice so it cannot be read as a frame marker.
     */
    private final byte DLE=16, STX=2, ETX=3, ENQ=5, ACK=6, EOT=4, NAK=21;  //protocol control characters

    /**
     * Value put in the file type byte of the send-file request built by SEND_FILE_REQUEST.
     */
    private final int FILETYPE_OTHER_FILE=1;

    /**
     * Native library loaded by addCEventListener, resolved against the working directory.
     */
    private final String LIBNAME=".\\NetO.dll";

    //communication and download types
    public static final short COM_BOTH=2, COM_DOWNLOAD=1, COM_UPLOAD=0, DOWN_APPEND=0, DOWN_NEW=2, DOWN_OVERWRITE=1;

    /**
     * Codes for the IrDA adapter handed to IrDAFactory.CreateIrDA in OpenPort; IRDA_NONE is the
     * default.
     */
    public static final short IRDA_NONE = 0, IRDA_PARALLAX_LITELINK = 1, IRDA_TEKRAM = 2;
    public static final short IRDA_ACTISYS_220L_PLUS = 3, IRDA_IRU_1300 = 4;

    /**
     * Upper bound on an outgoing file-contents frame, header, trailer and doubled DLE bytes
     * included; SetMaxPackageLength only accepts 10 to MAX_RECEIVE_LENGTH. With 2048, each frame
     * carries at most 2040 file bytes.
     */
    private int MAX_MESSAGE_LENGTH=2048;
    /**
     * MAX_RECEIVE_LENGTH sizes the read buffer in serialEvent. With MAX_NUM_OF_RETRIES at 2, the
     * retry and timeout counters allow two retries and give up on the third failure, which the
     * "after 3 times" messages report. Opening the port waits at most SERIAL_PORT_OPEN_TIMEOUT ms.
     */
    private final int MAX_RECEIVE_LENGTH=4200, MAX_NUM_OF_BYTES=-1, MAX_NUM_OF_RETRIES=2, SERIAL_PORT_OPEN_TIMEOUT=2000;

    /**
     * Sequence numbers run from 32 to 255 and then wrap back to 32; setPoll_speed ignores values
     * outside 50 to 100000 ms.
     */
    private final int MIN_COMM_SEQ_NUM=32, MAX_COMM_SEQ_NUM=255, MIN_POLL_SPEED=50, MAX_POLL_SPEED=100000;
    /**
     * Terminal ids are at most six characters and are padded with spaces to six in every frame
     * that carries one. In a received frame, index 2 holds the sequence number and index 3 the
     * command id.
     */
    private final int POLL_ID_LENGTH=6, COMM_ID_NUM_FIELD=3, COMM_SEQ_NUM_FIELD=2,PHL_DELAY=10, PRIORITY_DEFAULT=128;

    //implemented commands from host to emobile
    private final int SEND_FILE_REQUEST_ID=33, RECEIVE_FILE_REQUEST_ID=34, SEND_FILE_STRUCTURE_ID=35, SEND_FILE_INFORMATION_ID=36, SEND_FILE_CONTENTS_ID=37;

    //actions of the state machine
    private final POLL Poll=new POLL();
    /**
     * One shared action object per step, registered in SetupStateMachine; SEND_FILE_CONTENTS keeps
     * its file offset between runs, so the same object must handle every chunk of a file.
     */
    private final DESTROY Destroy=new DESTROY();
    private final STOP Stop=new STOP();
    private final RECEIVE_REQUEST ReceiveRequest=new RECEIVE_REQUEST();
    private final SEND_FILE_STRUCTURE SendFileStructure=new SEND_FILE_STRUCTURE();
    private final SEND_FILE_REQUEST SendFileRequest=new SEND_FILE_REQUEST();
    private final RECEIVE Receive=new RECEIVE();
    private final DECRYPT_FILE_INFO DecryptFileInfo=new DECRYPT_FILE_INFO();
    private final DECRYPT_FILE_CONTENTS DecryptFileContents=new DECRYPT_FILE_CONTENTS();
    private final SEND_FILE_INFO SendFileInfo=new SEND_FILE_INFO();
    private final SEND_FILE_CONTENTS SendFileContents=new SEND_FILE_CONTENTS();
    private final DEFAULTACTION DefaultAction=new DEFAULTACTION();
    private final TIMEOUTCOUNT TimeOutCount=new TIMEOUTCOUNT();
    private final STOP_TIMER StopTimer=new STOP_TIMER();

    //prefix of the serial port names (linux)
    private String serialport_prefix="";


    //Variables
    private boolean c_lib_loaded=false, protocol_is_running, single_run;
    /**
     * Copy-on-write listener lists: add and remove replace the whole Vector, so a fire method that
     * already took a reference keeps iterating a list that no longer changes under it.
     */
    private transient Vector progressListeners;
    private transient Vector protocolMessageListeners;
    private transient Vector showPollListeners;
    /**
     * current_poll_index names the next terminal POLL will address. POLL advances it before a
     * terminal answers, so the session actions read the item just before it, or the last item when
     * it is 0.
     */
    private int baud_rate, command_seq_num, current_poll_index;
    private int parity_bits, num_files_to_send, data_bits, stop_bits, rxtx_delay;
    private int poll_speed, poll_timeout;
    /**
     * Byte counts for progress events. initial_receive_length is the length the download file had
     * when it was opened, so appended downloads report only the new bytes.
     */
    private long initial_receive_length, size_all_files, size_all_transferred, size_receiving_file;
    /**
     * Serial port names as shown to callers, without the Linux directory prefix held in
     * serialport_prefix.
     */
    private ArrayList port_arrlist;
    private SerialPort port;
    private STD statemachine;
    private Vector poll_list;
    private final boolean debug=false;
    /**
     * retries counts NAK replies and bad frames in the current exchange; timeout_times counts
     * timeouts since the last serial event, which resets it.
     */
    private short irda_device, retries, timeout_times;
    /**
     * Full device name used to open the port: serialport_prefix followed by an entry of
     * port_arrlist.
     */
    private String serial_port;
    private String receiving_file_name, current_upload_file;
    private static RandomAccessFile log;
    /**
     * Last frame read by serialEvent, whole and including its BCC; every action that handles a
     * frame reads it from here.
     */
    private int[] received_data;
    /**
     * more_data_to_send and more_files_to_send decide which event an ACK raises while file
     * contents are sent. received_NAK makes the sending actions resend the previous file or chunk
     * instead of moving on. timed_out stops the read loop in serialEvent once TIMEOUTCOUNT gives
     * up.
     */
    private boolean more_files_to_send, more_data_to_send, received_NAK, timed_out=false;
    /**
     * Single timer shared by polling, actions and timeouts. EventOccurs cancels it before
     * scheduling the next action, so a pending timeout or poll repetition is dropped whenever a
     * new event is handled.
     */
    private STD_Timer timer;
    /**
     * File being downloaded; closed by SendEOT or when the last chunk arrives.
     */
    private RandomAccessFile receive_file;
    /**
     * Set by the first constructor call and never cleared in this class.
     */
    private static NetO unique_instance=null;  //deze waarde is het singleton-pattern

    /**
     * constructor, only one instance allowed
     *
     */
    public NetO(){

        // variabelen initialiseren
        rxtx_delay=1; poll_timeout=-1; poll_speed=100; irda_device=IRDA_NONE; baud_rate=19200; parity_bits=SerialPort.PARITY_NONE;
        // Defaults: 19200 baud, 8 data bits, one stop bit, no parity, no IrDA adapter, a 100 ms
        // poll speed and no poll timeout (-1).
        data_bits=SerialPort.DATABITS_8; stop_bits=SerialPort.STOPBITS_1; serial_port=""; serialport_prefix=""; retries=0; timeout_times=0;
        command_seq_num=MIN_COMM_SEQ_NUM; num_files_to_send=0; size_all_files=0; size_all_transferred=0;
        size_receiving_file=0; initial_receive_length=0; poll_list=new Vector(); port_arrlist=null;
        port=null; protocol_is_running=false; single_run=false; current_poll_index=0; current_upload_file="";
        more_files_to_send=false; more_data_to_send=false; received_NAK=false; timer=new STD_Timer();
        received_data=null; receive_file=null;

        try {

            // Only the first instance gets a state machine, a port list and a selected port; any
            // later instance returns here holding only the field defaults set above.
            if (unique_instance == null){	//deze waarde is het singleton-pattern
                unique_instance=this;
                SetupStateMachine();
                SetupSerialPortArrList();
                // An empty name selects the first serial port found; if no port is found,
                // serial_port stays empty.
                SetSerialPortVariable(serial_port);
            } else {
                return;
            }



        } catch (Exception ex) {
            // ShowDebugMessage discards its input, so a message appears on standard output only
            // when the log file is absent.
            if (new File("NetO_log.txt").exists()) {
                ShowDebugMessage("NetO()", ex.toString());
            } else {
                System.out.println("Trouble!!! Something went wrong while creating NetO");
            }
        }
    }

    /**
     * puts all the settings in a listitem and adds to the poll list
     */
    public int AddToList(String id, String[] files, String rcv_dir, short down_type, short com_type){
        int result=0;

        // Appends by inserting at the current size, so it shares all of InsertToList's checks and
        // return codes.
        result=InsertToList(poll_list.size(), id, files, rcv_dir, down_type, com_type);
        ShowDebugMessage("AddToList:", Integer.toString(result));

        return result;
    }


    /**
     * calculates the BlockCheckCharacter of a message
     */
    private int CalculateBCC(int[] array){
        // XORs every element except the last, because the last slot holds the BCC in both built
        // and received frames. For {16,2,33,16,3,x} the result is 16^2^33^16^3 = 32. Doubled DLE
        // bytes cancel each other in the XOR.
        int bcc=0, index=0;
        for (index=0;index<array.length-1;index++){
            bcc^=array[index];
        }
        return bcc;

    }

    /**
     * deletes all values stored in the poll list
     */
    public int DeleteAllListItems(){
        // Refused while a run is active, because the actions read the poll list by index.
        if (protocol_is_running)
            return NetOReturn.PROTOCOL_ALREADY_RUNNING.toInt();
        else
            poll_list.clear();
        return NetOReturn.OK.toInt();
    }


    /**
     * deletes a list item at certain location from the poll list
     */
    public int DeleteListItem(int list_position){
        if (protocol_is_running)
            return NetOReturn.PROTOCOL_ALREADY_RUNNING.toInt();
        else {
            // Positions at or past the end are rejected; the list changes only when no run is
            // active.
            if (list_position>=poll_list.size()) {
                return NetOReturn.LISTNUM_OUT_OF_RANGE.toInt();
            } else {
                poll_list.remove(list_position);
                return NetOReturn.OK.toInt();
            }
        }
    }

    /**
     * permanently removes all sources attached to this object and destroys this instance of NetO
     */
    public void Destroy(){
        // In the table built by SetupStateMachine, only the CLOSED state has a DESTROY_INSTANCE
        // transition, and its action closes the shared timer.
        EventOccurs(NetOEvents.DESTROY_INSTANCE);
    }


    /**
     * downloads any file from the mobile terminal specified and stores
     * it in the receive directory
     */
    public int Download(String id, String rcv_dir, short down_type){

        // A single empty name fills the file list, since a download-only item never sends files.
        String[] dummy={""};
        int result=0;

        result=DeleteAllListItems();
        if (result==NetOReturn.OK.toInt())
            result=AddToList(id, dummy, rcv_dir, down_type, COM_DOWNLOAD);

        if (result==NetOReturn.OK.toInt()) {
            result=StartListNeto();
            // single_run is set after StartListNeto has already queued the first poll, so it only
            // affects events handled later in the session.
            single_run=(result==NetOReturn.OK.toInt());
            // A separate timer, untouched by the cancels on the shared one, runs STOP_TIMER once,
            // poll_timeout ms after the start, whatever the session is doing then.
            if (poll_timeout!=-1){
                STD_Timer t=new STD_Timer();
                t.schedule(StopTimer, poll_timeout);
            }
        }

        return result;
    }

    /**
     * handles all the events within the protocol
     */
    private void EventOccurs(NetOEvents event){

        StateAction action=null;
        // Any pending poll repetition or timeout is dropped before the next action is queued.
        timer.cancel();
        ShowDebugMessage("Got Event:", event.toString());

        // an EOT while receiving means the download is finished
        if (statemachine.GetState() == NetOStates.RECEIVING.toInt()
        && event == NetOEvents.RECEIVE_EOT)
        {
            // Checked before LookUp, so GetState still returns the state the EOT arrived in.
            fireProtocolMessage(1000,
              "Download of file(s) complete!",
              0);
        }


        action=statemachine.LookUp(event.toInt());
        // GetState is read after LookUp, so this test sees the state the transition leads to.
        if (statemachine.GetState()==NetOStates.POLLING.toInt()){
            // Entering or staying in POLLING repeats the action every poll_speed ms, starting now;
            // every other action runs once after rxtx_delay ms.
            timer.schedule(action, 0, poll_speed);
        } else {
            timer.schedule(action, rxtx_delay);
        }
    }


    /**
     * retrieves the list item from the poll list specified by the list position
     */
    public int GetListItem(int list_position, String[] id, String[][] files, String[] rcv_dir, short[] down_type, short[] com_type){

        ListItem record;

        // The out-parameters are one-element arrays filled at index 0; the file names are copied
        // into a new array, separate from the one the list item returns.
        if((list_position >= poll_list.size()) || (list_position < 0)){
            return NetOReturn.LISTNUM_OUT_OF_RANGE.toInt();
        } else {
            record = (ListItem) poll_list.get(list_position);
            id[0] = record.GetTerminalID();
            files[0] = new String [record.GetUploadFiles().length];
            for(int i=0; i<record.GetUploadFiles().length; i++)
                files[0][i] = record.GetUploadFiles()[i];
            rcv_dir[0] = record.GetReceiveDir();
            down_type[0] = record.GetDownType();
            com_type[0] = record.GetComType();
            return NetOReturn.OK.toInt();
        }
    }

    /**
     * returns the package length
     */
    public int GetMaxPackageLength (){
        return MAX_MESSAGE_LENGTH;
    }


    /**
     * returns the number of items currently in the poll list
     */
    public int GetNumberOfListItems (){
        return poll_list.size();
    }

    /**
     * returns ArrayList which contains all serial ports available
     * on the system. {COMM1,}
     */
    public ArrayList GetSerialPortList(){
        // Built here when the constructor did not build it.
        if (port_arrlist == null)
            SetupSerialPortArrList();
        return port_arrlist;
    }


    /**
     * increases the command sequence number of NetO
     */
    private void IncCommandSeqNum(){
        // Wraps from 255 to 32, so 254 is followed by 255 and then by 32.
        if (command_seq_num==MAX_COMM_SEQ_NUM)
            command_seq_num=MIN_COMM_SEQ_NUM;
        else command_seq_num++;
    }


    /**
     * inserts a listitem at specified location into the list
     */
    public int InsertToList(int list_position, String id, String[] files, String rcv_dir, short down_type, short com_type){

        // Checks run in this order and the first failure decides the code. The position may equal
        // the size, which appends. The id must have 1 to 6 characters, and the receive directory
        // must exist even for upload-only items.
        if (IsProtocolRunning()==1)
            return NetOReturn.PROTOCOL_ALREADY_RUNNING.toInt();
        else if ((list_position <0) || (list_position > poll_list.size()))
            return NetOReturn.LISTNUM_OUT_OF_RANGE.toInt();
        else if ((id.length() > POLL_ID_LENGTH) || (id.length() <= 0))
            return NetOReturn.ID_NOT_SET.toInt();
        else if ((rcv_dir.length() <= 0) || (!(new File(rcv_dir)).exists()))
            return NetOReturn.RCVDIR_NOT_FILLED_IN.toInt();
        else if ((down_type < DOWN_APPEND) || (down_type > DOWN_NEW))
            return NetOReturn.DOWNTYPE_NOT_PROPERLY.toInt();
        else if ((com_type < COM_UPLOAD) || (com_type > COM_BOTH))
            return NetOReturn.COMTYPE_PARAM_NOT_SET.toInt();

        // insertElementAt shifts later items; refusing inserts while running keeps
        // current_poll_index pointing at the same terminals.
        poll_list.insertElementAt(
        new ListItem(id,files,rcv_dir,down_type,com_type), list_position
        );

        return NetOReturn.OK.toInt();
    }


    /**
     * tells whether the protocol is running
     */
    public int IsProtocolRunning(){
        if (protocol_is_running)
            return NetOReturn.OK.toInt();
        else
            return NetOReturn.PROTOCOL_NOT_RUNNING.toInt();
    }


    /**
     * opens the serial port and if specified an IrDA dongle
     */
    private int OpenPort(){
        int result;
        IrDADevice irda=null;

        try{
            // The port is opened under the owner name NetO and waits at most
            // SERIAL_PORT_OPEN_TIMEOUT ms if another owner holds it.
            CommPortIdentifier port_id = CommPortIdentifier.getPortIdentifier(serial_port);
            port=(SerialPort)port_id.open("NetO",SERIAL_PORT_OPEN_TIMEOUT);
            port.setSerialPortParams(baud_rate, data_bits, stop_bits, parity_bits);

            // The adapter chosen by irda_device is told the baud rate over the opened port; a
            // non-OK result closes the port and is returned unchanged.
            irda = IrDAFactory.CreateIrDA(irda_device);
            result=irda.SetBaudRate(baud_rate,port);
            if (result!=NetOReturn.OK.toInt()){
                port.close();
                fireProtocolMessage(60, "ERROR initializing IRDA adapter", 1);
                return result;
            }

            // The listener is added only after the port and the adapter are configured.
            port.addEventListener(this);
            port.notifyOnDataAvailable(true);

        }catch (Exception ex){
            // Any exception, such as an unknown port name or a port in use, closes whatever was
            // opened and maps to PROTOCOL_CANNOT_START.
            if (port != null)
                port.close();
            fireProtocolMessage(30, "ERROR can not open serial port", 1);
            return NetOReturn.PROTOCOL_CANNOT_START.toInt();
        }

        return result;
    }




    /**
     * Event Triggers for C programmers
     */
    private native void Progress(int current_percent, int total_percent, int port_number);

    private native void ProtocolMessage(int msgcode, java.lang.String message, int ends_protocol,int port_number);


    /**
     * This method allows for sending messages to the mobile device
     */
    private void Send(byte[] message){
        int offset=0;

        // Writes are dropped once the run has stopped.
        if (!protocol_is_running)
            return;
        try{
            OutputStream output_stream = port.getOutputStream();

            // on windows98 the data is written in chunks of at most 1024 bytes
            if (System.getProperty("os.name").equalsIgnoreCase("windows 98")){
                while ((message.length-offset)>1024){
                    output_stream.write(message,offset,1024);
                    offset+=1024;
                }
                output_stream.write(message, offset, (message.length-offset));
            }else{
                output_stream.write(message);
            }

            // The stream is closed after every message; the next Send fetches it again from the
            // port.
            output_stream.close();

        }catch (Exception ex){
            // Any write failure ends the run through StopRunning.
            fireProtocolMessage(80, "ERROR sending data", 1);
            StopRunning();
        }
    }

    private void Send(int[] message){
        // Each int is narrowed to its low eight bits, so 255 and -1 both go out as 0xFF; frames
        // built with (byte) casts rely on this.
        byte[] b=new byte[message.length];

        for (int index=0;index<message.length;index++)
            b[index]= (byte) message[index];
        Send(b);
    }


    /**
     * Sends an Acknowledgement to the connected mobile device
     */
    private void SendACK(){
        byte[] message=new byte[2];

        message[0]=DLE;
        message[1]=ACK;
        Send(message);
        // In RECEIVING_REQUEST no timeout is armed here; in other states the reply must come
        // within 2 * poll_speed ms, which is 200 ms at the default speed.
        if (statemachine.GetState()!=NetOStates.RECEIVING_REQUEST.toInt()){
            timer.cancel();
            timer.schedule(TimeOutCount, poll_speed*2);
        }
    }


    /**
     * Sends and End Of Transmission to the connected mobile device
     */
    private void SendEOT(){
        byte[] message=new byte[2];

        // Closing the download file first ends any download in progress; the exception thrown for
        // a null or already closed file is ignored.
        try{
            receive_file.close();
        } catch (Exception ex) {}

        // The sequence restarts at 32 for the next exchange, as it does when an EOT is received.
        command_seq_num=MIN_COMM_SEQ_NUM;
        message[0]=DLE;
        message[1]=EOT;
        Send(message);
    }


    /**
     * Sends an Negative Acknowledgement to the connected mobile device
     */
    private void SendNAK(){
        byte[] message=new byte[2];

        message[0]=DLE;
        message[1]=NAK;
        Send(message);
        // The resend must arrive within 2 * poll_speed ms.
        timer.schedule(TimeOutCount, poll_speed*2);
    }


    /**
     * sets the maximum package length, ignored when outside 10..MAX_RECEIVE_LENGTH
     */
    public void SetMaxPackageLength (int newlength){
        if ((newlength>MAX_RECEIVE_LENGTH) || (newlength<10))
            return;
        MAX_MESSAGE_LENGTH=newlength;
    }


    //selects the right serialport to be used
    private int SetSerialPortVariable(String port_id){
        int index=0;

        if (port_arrlist==null)
            SetupSerialPortArrList();

        try {
            // An empty name picks the first port found; with an empty port list, get(0) throws and
            // the result is PORT_NOT_AVAILABLE.
            if ("".equals(port_id)){
                // use default value first serial port found
                serial_port=serialport_prefix+port_arrlist.get(0).toString();
                return NetOReturn.OK.toInt();
            }
            while (index<port_arrlist.size()) {
                // Matches by case-insensitive suffix, so "/dev/ttyS0" matches the entry "ttyS0"
                // and "com3" matches "COM3"; the stored name is rebuilt from the prefix and the
                // list entry.
                if (port_id.toLowerCase().endsWith(port_arrlist.get(index).toString().toLowerCase())){
                    serial_port=serialport_prefix+port_arrlist.get(index).toString();
                    return NetOReturn.OK.toInt();
                }
                index++;
            }
        }catch (Exception ex){
            ShowDebugMessage("SetSerialPortVar:", ex.toString());
            return NetOReturn.PORT_NOT_AVAILABLE.toInt();
        }
        // No entry matched, so serial_port keeps its previous value.
        return NetOReturn.PORT_NOT_AVAILABLE.toInt();
    }


    // creates arrayList with all available serial ports. COMM1, COMM2, etc
    private void SetupSerialPortArrList(){
        Enumeration port_list;
        int index=0;
        String tmp;

        // The list is rebuilt on each call, but serialport_prefix keeps any value set by an
        // earlier call.
        port_arrlist=new ArrayList();
        port_list=CommPortIdentifier.getPortIdentifiers();
        while (port_list.hasMoreElements()) {
            tmp=((CommPortIdentifier)port_list.nextElement()).getName();
            try {
                // Only serial ports are kept; parallel and other port types are skipped.
                if (CommPortIdentifier.getPortIdentifier(tmp).getPortType()==CommPortIdentifier.PORT_SERIAL){
                    // Names not starting with '/', such as COM1, are kept whole.
                    if (tmp.charAt(0)!='/'){
                        port_arrlist.add(tmp);
                    } else {  // linux work around
                        // Device paths are cut at "tty": "/dev/ttyS0" gives the entry "ttyS0" and
                        // the prefix "/dev/". Paths without "tty" are skipped.
                        index=tmp.indexOf("tty");
                        if (index != -1){
                            if (tmp.charAt(index+3) !='.'){
                                port_arrlist.add(tmp.substring(index));
                                // Only the first device path found sets the prefix, so every later
                                // port is opened with that same prefix.
                                if (serialport_prefix=="")
                                    serialport_prefix=tmp.substring(0,index);
                            } else {
                                // For a name like "/dev/tty.usbserial", the entry skips "tty." and
                                // becomes "usbserial", with the prefix "/dev/tty.".
                                index=index+4;
                                port_arrlist.add(tmp.substring(index));
                                if (serialport_prefix=="")
                                    serialport_prefix=tmp.substring(0,index);
                            }
                        }
                    }
                }
            } catch (NoSuchPortException ex){
                ShowDebugMessage("SetupPortArrList:", ex.toString());
            }
        }
    }


    /**
     * establishes the states and transitions of the protocol
     */
    private void SetupStateMachine(){

        //    STATE, EVENT, RESULTING STATE, ACTION TO CALL
        statemachine=new STD(NetOStates.MetaData_GetNumberOfStates(), DefaultAction, NetOStates.CLOSED.toInt());

        // CONNECTION_OPENED from CLOSED starts polling; EventOccurs then repeats POLL every
        // poll_speed ms.
        statemachine.AddTransition(NetOStates.CLOSED.toInt(),                 NetOEvents.CONNECTION_OPENED.toInt(),               NetOStates.POLLING.toInt(),                     Poll);
        statemachine.AddTransition(NetOStates.CLOSED.toInt(),                 NetOEvents.DESTROY_INSTANCE.toInt(),                NetOStates.CLOSED.toInt(),                      Destroy);

        // STOP_RUNNING has a transition only from POLLING; any data that arrives while polling is
        // handled as a request from the polled terminal.
        statemachine.AddTransition(NetOStates.POLLING.toInt(),                NetOEvents.STOP_RUNNING.toInt(),                    NetOStates.CLOSED.toInt(),                      Stop);
        statemachine.AddTransition(NetOStates.POLLING.toInt(),                NetOEvents.DATA_AVAILABLE.toInt(),                  NetOStates.RECEIVING_REQUEST.toInt(),           ReceiveRequest);

        // A request the host will not serve returns to polling. A terminal that wants to send
        // files gets the file structure frame, and a terminal that wants files gets the send-file
        // request.
        statemachine.AddTransition(NetOStates.RECEIVING_REQUEST.toInt(),      NetOEvents.WRONG_REQUEST.toInt(),                   NetOStates.POLLING.toInt(),                     Poll);
        statemachine.AddTransition(NetOStates.RECEIVING_REQUEST.toInt(),      NetOEvents.SENDFILE_REQUEST.toInt(),                NetOStates.SENDING_FILE_STRUCTURE.toInt(),      SendFileStructure);
        statemachine.AddTransition(NetOStates.RECEIVING_REQUEST.toInt(),      NetOEvents.RECEIVEFILE_REQUEST.toInt(),             NetOStates.SENDING_SENDFILE_REQ.toInt(),        SendFileRequest);

        // After the file structure frame, the host waits in RECEIVING for file info and file
        // content frames.
        statemachine.AddTransition(NetOStates.SENDING_FILE_STRUCTURE.toInt(), NetOEvents.READY_SENDING.toInt(),                   NetOStates.RECEIVING.toInt(),                   Receive);

        // In RECEIVING, a NAK resends the file structure up to two times; the third NAK, or an
        // EOT, returns to polling. The command id decides which decrypt action handles a frame.
        statemachine.AddTransition(NetOStates.RECEIVING.toInt(),              NetOEvents.RECEIVE_NAK_RETRY_LESS_3.toInt(),        NetOStates.SENDING_FILE_STRUCTURE.toInt(),      SendFileStructure);
        statemachine.AddTransition(NetOStates.RECEIVING.toInt(),              NetOEvents.RECEIVE_NAK_RETRY_MORE_3.toInt(),        NetOStates.POLLING.toInt(),                     Poll);
        statemachine.AddTransition(NetOStates.RECEIVING.toInt(),              NetOEvents.RECEIVE_EOT.toInt(),                     NetOStates.POLLING.toInt(),                     Poll);
        statemachine.AddTransition(NetOStates.RECEIVING.toInt(),              NetOEvents.COMMAND_ID_NOT_25.toInt(),               NetOStates.DECRYPTING_FILE_INFO.toInt(),        DecryptFileInfo);
        statemachine.AddTransition(NetOStates.RECEIVING.toInt(),              NetOEvents.COMMAND_ID_EQUALS_25.toInt(),            NetOStates.DECRYPTING_FILE_CONTENT.toInt(),     DecryptFileContents);
        // ESCAPE ends a single run from the receiving, decrypting and sending states by moving to
        // CLOSED and running STOP.
        statemachine.AddTransition(NetOStates.RECEIVING.toInt(),              NetOEvents.ESCAPE.toInt(),                          NetOStates.CLOSED.toInt(),                      Stop);

        // Both decrypt states return to RECEIVING after a good frame or a retry, and to polling
        // after the third bad frame.
        statemachine.AddTransition(NetOStates.DECRYPTING_FILE_INFO.toInt(),   NetOEvents.CORRECT_INFO.toInt(),                    NetOStates.RECEIVING.toInt(),                   Receive);
        statemachine.AddTransition(NetOStates.DECRYPTING_FILE_INFO.toInt(),   NetOEvents.NO_CORR_INFO_RETRY_MORE_3.toInt(),      NetOStates.POLLING.toInt(),                     Poll);
        statemachine.AddTransition(NetOStates.DECRYPTING_FILE_INFO.toInt(),   NetOEvents.NO_CORR_INFO_RETRY_LESS_3.toInt(),      NetOStates.RECEIVING.toInt(),                   Receive);
        statemachine.AddTransition(NetOStates.DECRYPTING_FILE_INFO.toInt(),   NetOEvents.ESCAPE.toInt(),                          NetOStates.CLOSED.toInt(),                      Stop);

        statemachine.AddTransition(NetOStates.DECRYPTING_FILE_CONTENT.toInt(),NetOEvents.CORRECT_INFO.toInt(),                    NetOStates.RECEIVING.toInt(),                   Receive);
        statemachine.AddTransition(NetOStates.DECRYPTING_FILE_CONTENT.toInt(),NetOEvents.NO_CORR_INFO_RETRY_MORE_3.toInt(),      NetOStates.POLLING.toInt(),                     Poll);
        statemachine.AddTransition(NetOStates.DECRYPTING_FILE_CONTENT.toInt(),NetOEvents.NO_CORR_INFO_RETRY_LESS_3.toInt(),      NetOStates.RECEIVING.toInt(),                   Receive);
        statemachine.AddTransition(NetOStates.DECRYPTING_FILE_CONTENT.toInt(),NetOEvents.ESCAPE.toInt(),                          NetOStates.CLOSED.toInt(),                      Stop);

        // Upload path: the send-file request, then for each file an info frame and its content
        // frames; a NAK repeats the current step.
        statemachine.AddTransition(NetOStates.SENDING_SENDFILE_REQ.toInt(),   NetOEvents.RECEIVE_NAK.toInt(),                     NetOStates.SENDING_SENDFILE_REQ.toInt(),        SendFileRequest);
        statemachine.AddTransition(NetOStates.SENDING_SENDFILE_REQ.toInt(),   NetOEvents.RECEIVE_ACK.toInt(),                     NetOStates.SENDING_FILE_INFO.toInt(),           SendFileInfo);

        statemachine.AddTransition(NetOStates.SENDING_FILE_INFO.toInt(),      NetOEvents.RECEIVE_NAK.toInt(),                     NetOStates.SENDING_FILE_INFO.toInt(),           SendFileInfo);
        statemachine.AddTransition(NetOStates.SENDING_FILE_INFO.toInt(),      NetOEvents.RECEIVE_EOT.toInt(),                     NetOStates.POLLING.toInt(),                     Poll);
        statemachine.AddTransition(NetOStates.SENDING_FILE_INFO.toInt(),      NetOEvents.RECEIVE_ACK.toInt(),                     NetOStates.SENDING_FILE_CONTENTS.toInt(),       SendFileContents);
        statemachine.AddTransition(NetOStates.SENDING_FILE_INFO.toInt(),      NetOEvents.ESCAPE.toInt(),                          NetOStates.CLOSED.toInt(),                      Stop);

        statemachine.AddTransition(NetOStates.SENDING_FILE_CONTENTS.toInt(),  NetOEvents.RECEIVE_NAK.toInt(),                     NetOStates.SENDING_FILE_CONTENTS.toInt(),       SendFileContents);
        statemachine.AddTransition(NetOStates.SENDING_FILE_CONTENTS.toInt(),  NetOEvents.RECEIVE_EOT.toInt(),                     NetOStates.POLLING.toInt(),                     Poll);
        // After a content ACK, more chunks repeat SEND_FILE_CONTENTS, more files go back to
        // SEND_FILE_INFO, and the end returns to polling.
        statemachine.AddTransition(NetOStates.SENDING_FILE_CONTENTS.toInt(),  NetOEvents.RECEIVE_ACK_FINISHED.toInt(),            NetOStates.POLLING.toInt(),                     Poll);
        statemachine.AddTransition(NetOStates.SENDING_FILE_CONTENTS.toInt(),  NetOEvents.RECEIVE_ACK_MORE_DATA.toInt(),           NetOStates.SENDING_FILE_CONTENTS.toInt(),       SendFileContents);
        statemachine.AddTransition(NetOStates.SENDING_FILE_CONTENTS.toInt(),  NetOEvents.RECEIVE_ACK_MORE_FILES.toInt(),          NetOStates.SENDING_FILE_INFO.toInt(),           SendFileInfo);
        statemachine.AddTransition(NetOStates.SENDING_FILE_CONTENTS.toInt(),  NetOEvents.ESCAPE.toInt(),                          NetOStates.CLOSED.toInt(),                      Stop);
    }


    /**
     * debug output hook, messages are discarded
     */
    private void ShowDebugMessage(String method_name, String message){
    }

    /**
     * Event Trigger for C programmers
     */
    private native void ShowPoll(String terminal_id, int port_number);

    /**
     * opens the serial port and starts polling the terminals in the poll list
     */
    public int StartListNeto(){
        // Checks run in order: already running, empty list, then port open; the run starts only
        // when all of them pass.
        if (protocol_is_running)
            return NetOReturn.PROTOCOL_ALREADY_RUNNING.toInt();
        if (poll_list.isEmpty())
            return NetOReturn.NO_ITEMS_AVAILABLE.toInt();
        if (OpenPort()!=NetOReturn.OK.toInt())
            return NetOReturn.PROTOCOL_CANNOT_START.toInt();

        protocol_is_running=true;
        // Polling always begins with the first list item.
        current_poll_index=0;
        // Moves CLOSED to POLLING, which schedules POLL to repeat every poll_speed ms.
        EventOccurs(NetOEvents.CONNECTION_OPENED);

        return NetOReturn.OK.toInt();
    }


    /**
     * stops the main thread of NetO if CurrentState<>CLOSED
     */
    public void StopRunning(){
        // Clearing single_run first means the STOP action, when it runs, reports message 140 even
        // for a single run.
        single_run=false;
        EventOccurs(NetOEvents.STOP_RUNNING);
    }


    /**
     * uploads and/or downloads files with the mobile terminal specified,
     * received files are stored in the receive directory
     */
    public int UpDownload(String id, String[] files, String rcv_dir, short down_type, short com_type){
        int result=0;

        result=DeleteAllListItems();
        if (result==NetOReturn.OK.toInt())
            result=AddToList(id, files, rcv_dir, down_type, com_type);

        if (result==NetOReturn.OK.toInt()) {
            result=StartListNeto();
            // Same sequence as Download, with the caller's files and com type.
            single_run=(result==NetOReturn.OK.toInt());
            if (poll_timeout!=-1){
                STD_Timer t=new STD_Timer();
                t.schedule(StopTimer, poll_timeout);
            }
        }

        return result;
    }


    /**
     * uploads the given files to the mobile terminal specified
     */
    public int Upload(String id, String[] files){
        int result=0;

        result=DeleteAllListItems();
        if (result==NetOReturn.OK.toInt()){
            // The first file path is passed as the receive directory, so it must exist or
            // InsertToList returns RCVDIR_NOT_FILLED_IN; an empty array gives FILES_PARAM_NOT_SET.
            if (files.length>0)
                result=AddToList(id, files, files[0], DOWN_NEW, COM_UPLOAD);
            else result=NetOReturn.FILES_PARAM_NOT_SET.toInt();
        }

        if (result==NetOReturn.OK.toInt()) {
            result=StartListNeto();
            single_run=(result==NetOReturn.OK.toInt());
            if (poll_timeout!=-1){
                STD_Timer t=new STD_Timer();
                t.schedule(StopTimer, poll_timeout);
            }
        }

        return result;
    }

    ////////////////////////////////
    ////// Event Listener Stuff
    //////////////////////////////////

    /**
     *  Niet vergeten een removeCEventListener aan te roepen voordat het object dat de listener verzorgd weggegooit wordt!
     */
    public void addCEventListener(){

        try{
            // Loaded at most once while c_lib_loaded is set; from then on the fire methods call
            // the native hooks instead of the Java listeners.
            if (!c_lib_loaded){
                System.load(new File(LIBNAME).getAbsolutePath());
                c_lib_loaded=true;
            }
        } catch (Exception ex){
            ShowDebugMessage("addCEventListener", ex.toString());
        }
    }


    /**
     *  Add a ProgressListener to the component.
     */

    public synchronized void addProgressListener(ProgressListener l) {

        // A duplicate listener is ignored; otherwise a clone holding the new listener replaces the
        // list. The other two listener kinds use the same scheme.
        Vector v = progressListeners == null ? new Vector(2) : (Vector) progressListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            progressListeners = v;
        }
    }


    /**
     *  Add a ProtocolMessageListener to the component.
     */

    public synchronized void addProtocolMessageListener(ProtocolMessageListener l) {

        Vector v = protocolMessageListeners == null ? new Vector(2) : (Vector) protocolMessageListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            protocolMessageListeners = v;
        }
    }

    /**
     *  Add a ShowPollListener to the component.
     */
    public synchronized void addShowPollListener(ShowPollListener l) {
        Vector v = showPollListeners == null ? new Vector(2) : (Vector) showPollListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            showPollListeners = v;
        }
    }

    /**
     *  Fires a Progress event to any registered ProgressListeners.
     */
    protected void fireProgress(long current_sent,
    long current_total, long all_sent,
    long all_total) {

        // The port name loses its Linux prefix. The native hook gets the number after the name's
        // first three characters, so "COM3" gives 3; a name whose tail is not a number throws, and
        // the catch drops the event.
        try{ String ser_port = serial_port.substring(serialport_prefix.length());
            // Percentages truncate, so 1024 of 4096 gives 25. The current file's percentage is
            // capped at 100; the total is not.
            int current_percent = (int) ((current_sent
            / (float) current_total) * 100);
            if (current_percent > 100)
                current_percent = 100;
            int total_percent = (int) ((all_sent
            / (float) all_total) * 100);
            if (c_lib_loaded)
                Progress(current_percent, total_percent, Integer.parseInt(ser_port.substring(3)));
            else if (progressListeners != null) {
                Vector listeners = progressListeners;
                int count = listeners.size();
                for (int i = 0; i < count; i++){
                    ((ProgressListener) listeners.elementAt(i)).
                    Progress(
                    new ProgressEvent(
                    this,
                    current_percent,
                    total_percent,
                    ser_port));
                }
                // When both reach 100, listeners get a 0/0 event 200 ms later, sent on the thread
                // that reported the progress.
                if ((current_percent==100) && (total_percent==100)){
                    Thread.sleep(200);
                    for (int i = 0; i < count; i++){
                        ((ProgressListener) listeners.elementAt(i)).
                        Progress(
                        new ProgressEvent(
                        this,
                        0,
                        0,
                        ser_port));
                    }
                }
            }
            ShowDebugMessage("",current_percent+"  "+total_percent+"  "+ser_port);
        } catch (Exception ex){
            ShowDebugMessage("fireProgress", ex.toString());
        }
    }

    /**
     *  Fires a ProtocolMessage event to any registered ProtocolMessageListeners.
     */
    protected void fireProtocolMessage(int msgcode, java.lang.String message, int ends_protocol) {

        // Same routing as fireProgress: the native hook when the library is loaded, otherwise each
        // listener in the current list.
        try{  String ser_port = serial_port.substring(serialport_prefix.length());

            if (c_lib_loaded)
                ProtocolMessage(msgcode, message, ends_protocol, Integer.parseInt(ser_port.substring(3)));
            else if (protocolMessageListeners != null) {
                Vector listeners = protocolMessageListeners;
                int count = listeners.size();
                for (int i = 0; i < count; i++)
                ((ProtocolMessageListener) listeners.elementAt(i)).
                ProtocolMessage(
                new ProtocolMessageEvent(
                this,
                msgcode,
                message,
                (short) ends_protocol,
                ser_port));
            }
            ShowDebugMessage("",msgcode + "  " + message + "  " + ends_protocol+"  "+ser_port);
        } catch (Exception ex){
            ShowDebugMessage("fireProtocolMessage", ex.toString());
        }
    }


    /**
     *  Fires a ShowPoll event to any registered ShowPollListeners.
     */
    protected void fireShowPoll(String terminal_id) {

        // terminal_id is the id just polled; the native hook again gets the port number parsed
        // from the name.
        try{ String ser_port = serial_port.substring(serialport_prefix.length());

            if (c_lib_loaded)
                ShowPoll(terminal_id, Integer.parseInt(ser_port.substring(3)));
            else if (showPollListeners != null) {
                Vector listeners = showPollListeners;
                int count = listeners.size();
                for (int i = 0; i < count; i++){
                     ((ShowPollListener) listeners.elementAt(i)).
                     ShowPoll(
                     new ShowPollEvent(
                     this,
                     terminal_id,
                     ser_port));
                }
            }

            ShowDebugMessage("",terminal_id + "  " + ser_port);
        } catch (Exception ex){
            ShowDebugMessage("fireShowPoll", ex.toString());
        }
    }

    /**
     *  returns the speed value set in NetO
     */

    public int getBaud_rate(){
        return baud_rate;
    }


    /**
     *  returns the length of the amount of data bits set in NetO
     */
    public int getData_bits() {
        return data_bits;
    }


    /**
     *  returns the irda device version number that is currently set in NetO
     */
    public short getIrda_device() {
        return irda_device;
    }


    /**
     *  returns the amount of parity bits used
     */
    public int getParity_bits() {
        return parity_bits;
    }


    /**
     *  returns the interval in millisecods for polling
     */
    public int getPoll_speed() {
        return poll_speed;
    }


    /**
     * returns the amount of time the protocol will poll the connected device before quitting
     */
    public int getPoll_timeout() {
        // A value of -1 means no poll timeout.
        return poll_timeout;
    }


    /**
     *  returns the delay in ms
     */
    public int getRxtx_delay() {
        return rxtx_delay;
    }


    /**
     *  returns the current serial port used by NetO at this instance
     */
    public String getSerial_port() {
        return serial_port;
    }


    /**
     *  return the current stopbits used
     */
    public int getStop_bits() {
        return stop_bits;
    }



    /**
     *  Sends the events to the Java listeners again instead of the C library
     */

    public void removeCEventListener(){
        // Only the routing flag is cleared; the library stays loaded, and a later
        // addCEventListener calls System.load again.
        c_lib_loaded=false;
    }



    /**
     *  Remove a ProgressListener from the component.
     */

    public synchronized void removeProgressListener(ProgressListener l) {
        if (progressListeners != null && progressListeners.contains(l)) {
            Vector v = (Vector) progressListeners.clone();
            v.removeElement(l);
            progressListeners = v;
        }
    }

    /**
     *  Remove a ProtocolMessageListener from the component.
     */
    public synchronized void removeProtocolMessageListener(ProtocolMessageListener l) {
        if (protocolMessageListeners != null && protocolMessageListeners.contains(l)) {
            Vector v = (Vector) protocolMessageListeners.clone();
            v.removeElement(l);
            protocolMessageListeners = v;
        }
    }

    /**
     *  Remove a ShowPollListener from the component.
     */
    public synchronized void removeShowPollListener(ShowPollListener l) {
        if (showPollListeners != null && showPollListeners.contains(l)) {
            Vector v = (Vector) showPollListeners.clone();
            v.removeElement(l);
            showPollListeners = v;
        }
    }


    /**
     * a RXTX Serial trigger event
     */
    public void serialEvent(SerialPortEvent event){
        int char_buffer=0, counter=0, dle_etx_bcc=0;
        int[] read_buffer=new int[MAX_RECEIVE_LENGTH];

        // Data arriving in any other state, such as CLOSED or while a frame is being decoded, is
        // not read here.
        if ((statemachine.GetState()!=NetOStates.POLLING.toInt())
        && (statemachine.GetState()!=NetOStates.RECEIVING.toInt())
        && (statemachine.GetState()!=NetOStates.SENDING_SENDFILE_REQ.toInt())
        && (statemachine.GetState()!=NetOStates.SENDING_FILE_INFO.toInt())
        && (statemachine.GetState()!=NetOStates.SENDING_FILE_CONTENTS.toInt()))
        return;

        try {

            timer.cancel();
            ShowDebugMessage("SerialEvent:", "Got the trigger!!!");
            // A reply arrived, so the timeout count starts over.
            timeout_times=0;

            // A read timeout replaces the pending task: 1000 ms outside RECEIVING, and round(34000
            // / baud * 2000) ms in RECEIVING, which is 3542 ms at 19200 baud and 590 ms at 115200.
            if (statemachine.GetState()!=NetOStates.RECEIVING.toInt())
                timer.schedule(TimeOutCount, 1000);
            else timer.schedule(TimeOutCount,Math.round((34000.0F/baud_rate)*2000));

            switch (event.getEventType()) {

                case SerialPortEvent.DATA_AVAILABLE:

                    InputStream input_stream = port.getInputStream();

                    // Reads byte by byte until a whole frame or reply is in. dle_etx_bcc is 0 in
                    // data, 1 after a DLE, 2 after DLE ETX and 3 when done; a first byte other
                    // than DLE ends the read with nothing stored.
                    while ((dle_etx_bcc!=3) && (!timed_out)){

                        if((char_buffer=input_stream.read())!=-1) {

                            if((counter==0) && (char_buffer!=DLE))
                                dle_etx_bcc=3;
                            else {
                                read_buffer[counter]=char_buffer;
                                // A DLE right after a DLE falls through to the last branch and
                                // resets to 0, so a doubled DLE in data never starts the trailer.
                                // DLE ACK ends after two bytes because the second byte is not STX;
                                // a frame ends one byte after DLE ETX, and that byte is the BCC
                                // even when it equals DLE.
                                if ((char_buffer==DLE) && (dle_etx_bcc==0))
                                    dle_etx_bcc=1;
                                else if ((char_buffer==ETX) && (dle_etx_bcc==1))
                                    dle_etx_bcc=2;
                                else if ((dle_etx_bcc==2))
                                    dle_etx_bcc=3;
                                else if ((counter==1) && (char_buffer!=STX))
                                    dle_etx_bcc=3;
                                else dle_etx_bcc=0;

                                counter++;
                            }
                        }
                    }

                    // The read is complete, so the read timeout is cancelled and its count reset;
                    // a 10 ms pause follows before the frame is handled.
                    input_stream.close();
                    timer.cancel();
                    timeout_times=0;
                    try{  Thread.sleep(10);
                    }catch (InterruptedException ex) {}

                    // received_data gets exactly the bytes read; after a timeout it is a single
                    // zero byte, and timed_out is cleared for the next read.
                    if (!timed_out){
                        received_data = new int[counter];
                        counter--;

                        while (counter >= 0 ){
                            received_data[counter]=read_buffer[counter];
                            counter--;
                        }
                    } else {
                        received_data=new int[1];
                        timed_out=false;
                    }

                    //if wrong request is received after DLE, send NAK. (if not ACK or EOT = NAK) else receive_files() correct_files()
                    if (received_data.length<2){
                        try{

                            if (statemachine.GetState()==NetOStates.POLLING.toInt()) {
                                timer.schedule(Poll, poll_speed, poll_speed);
                                break;
                            } else {
                                received_data=new int[2];
                                received_data[0]=DLE;
                                received_data[1]=NAK;
                            }
                        } catch (Exception ex1) {}
                    }

                    // Index 1 holds ACK, EOT or NAK in a short reply, and STX in a frame, which
                    // falls to default.
                    switch (received_data[1]){

                        case ACK:   //ACK received
                        received_NAK=false;
                        // An ACK to a content frame picks the next step from the flags set when
                        // that frame was built: more chunks first, then more files, then finish.
                        if (statemachine.GetState()!=NetOStates.SENDING_FILE_CONTENTS.toInt()){
                            EventOccurs(NetOEvents.RECEIVE_ACK);
                        } else {
                            if (more_data_to_send){
                                EventOccurs(NetOEvents.RECEIVE_ACK_MORE_DATA);
                            } else if (more_files_to_send){
                                EventOccurs(NetOEvents.RECEIVE_ACK_MORE_FILES);
                            } else {
                                // Finishing sends EOT and resets the chunk counter, so the next
                                // upload starts at offset 0; a single run ends through ESCAPE, and
                                // a list run returns to polling.
                                SendEOT();
                                SendFileContents.ResetBytesRead();
                                fireProtocolMessage(1010,"Upload of file(s) complete!",single_run?1:0);
                                if (single_run)
                                    EventOccurs(NetOEvents.ESCAPE);
                                else EventOccurs(NetOEvents.RECEIVE_ACK_FINISHED);
                            }
                        }
                        break;

                        case EOT:   //EOT received

                        // The terminal ended the exchange, so the sequence restarts at 32.
                        command_seq_num=MIN_COMM_SEQ_NUM;

                        received_NAK=false;
                        if (single_run)
                            EventOccurs(NetOEvents.ESCAPE);
                        else EventOccurs(NetOEvents.RECEIVE_EOT);
                        break;

                        case NAK:   //NAK received

                        received_NAK=true;
                        // Outside RECEIVING, a NAK makes the current send action resend. In
                        // RECEIVING the file structure frame is resent twice; the third NAK resets
                        // the count and either ends a single run or returns to polling.
                        if (statemachine.GetState()!=NetOStates.RECEIVING.toInt())
                            EventOccurs(NetOEvents.RECEIVE_NAK);
                        else if (retries<MAX_NUM_OF_RETRIES){
                            retries++;
                            EventOccurs(NetOEvents.RECEIVE_NAK_RETRY_LESS_3);
                        } else {
                            retries=0;
                            if (single_run)
                                EventOccurs(NetOEvents.ESCAPE);
                            else EventOccurs(NetOEvents.RECEIVE_NAK_RETRY_MORE_3);
                        }
                        break;

                    default:

                        // A frame outside RECEIVING is a request from the polled terminal; in
                        // RECEIVING, the command id at index 3 decides whether it holds file
                        // contents or file info.
                        if (statemachine.GetState()!=NetOStates.RECEIVING.toInt())
                            EventOccurs(NetOEvents.DATA_AVAILABLE);
                        else if (received_data[COMM_ID_NUM_FIELD]==SEND_FILE_CONTENTS_ID)
                            EventOccurs(NetOEvents.COMMAND_ID_EQUALS_25);
                        else
                            EventOccurs(NetOEvents.COMMAND_ID_NOT_25);
                        break;
                    }
                break;
                } //end getEventType

            } catch (Exception ex){
                ShowDebugMessage("SerialEvent:", ex.toString());
            }

    }


    /**
     *  Specifies the baud_rate used, valid input options are:
     *                      2400,  4800,  9600,  19200, 38400, 57600, 115200
     *
     */

    public void setBaud_rate(int baudrate) {

        // Any other rate leaves the current one unchanged.
        switch (baudrate){
            case 2400: case 4800:
            case 9600: case 19200:
            case 38400: case 57600:
            case 115200:
                baud_rate=baudrate;
            break;
        default:
        }
    }


    /**
     *  Sets the data_bits to 7 or 8 bits
     */
    public void setData_bits(int bytesize) {
        // Other sizes are ignored.
        if ((bytesize==7)||(bytesize==8))
                data_bits=bytesize;
    }


    /**
     *  Sets the irda device to use: none(0)/litelink(1)/tekram(2)/actisys(3)/iru(4)
     */
    public void setIrda_device(short irda) {
        // Not checked; an unknown code reaches IrDAFactory.CreateIrDA at the next OpenPort.
        irda_device=irda;
    }


    /**
     *  Sets the parity bits to none(0), odd(1) or even(2)
     */
    public void setParity_bits(int parity) {
        // Any other value leaves the parity unchanged.
        if ((parity==SerialPort.PARITY_NONE)||(parity==SerialPort.PARITY_ODD)||(parity==SerialPort.PARITY_EVEN))
            parity_bits=parity;
    }


    /**
     *  Sets the poll speed in miliseconds
     */
    public void setPoll_speed(int pollspeed) {
        // Also sets reply timeouts, which are twice this value in most actions.
        if ((pollspeed<MIN_POLL_SPEED) || (pollspeed>MAX_POLL_SPEED))
            return;

        poll_speed=pollspeed;
    }



    /**
     *  Sets the poll time out alive timer in miliseconds (inf=-1). Use in conjunction
     *  with UpDownload to close the connection with no files to up/download
     */
    public void setPoll_timeout(int miliseconds) {
        // Values below -1 become -1, meaning no timeout. The value is read only when Download,
        // Upload or UpDownload start a run, not by StartListNeto.
        if (miliseconds<-1)
                miliseconds=-1;
        poll_timeout=miliseconds;
    }

    /**
     *  Sets the Receive transmit delay in miliseconds
     */
    public void setRxtx_delay(int rxtxdelay) {
        // Values below 1 are ignored, so an action always runs at least 1 ms after its event.
        if (rxtxdelay>=1)
                rxtx_delay=rxtxdelay;
    }


    /**
     *  Sets the current serial port used by NetO at this instance, ie COM1/3/5/etc
     */
    public void setSerial_port(String serialport) {
        // The result is dropped; a name that matches no port leaves the current port unchanged.
        SetSerialPortVariable(serialport);
    }


    /**
     *  Sets the amount of stopbits one/one and a half/two, same as Windows 1/1.5/2
     */
    public void setStop_bits(int stopbits){
        // The argument 0, 1 or 2 stands for one, one and a half or two stop bits and is mapped to
        // the RXTX constant; other values are ignored.
        switch (stopbits){
            case 0:
                stop_bits=SerialPort.STOPBITS_1;
            break;
        case 1:
                stop_bits=SerialPort.STOPBITS_1_5;
            break;
        case 2:
                stop_bits=SerialPort.STOPBITS_2;
            break;
        default:
        }
    }


    /**
     * stops the protocol when the poll timeout has passed
     */
    private class STOP_TIMER extends STD_TimerTask {
        public void run(){
            // Scheduled once by Download, Upload or UpDownload; it reports a fatal polling
            // timeout, drops any queued task on the shared timer and calls StopRunning.
            fireProtocolMessage(300, "ERROR polling timeout occurred", 1);
            timer.cancel();
            StopRunning();
        }
    }


    /**
     * called when nothing is received in time or not valid data is sent
     */
    private class TIMEOUTCOUNT extends STD_TimerTask {
        @Override
        public void run(){
            // Each timeout is reported as non-fatal; the first two send a NAK, which asks for a
            // resend and arms this task again 2 * poll_speed ms later.
            fireProtocolMessage(200, "ERROR timeout", 0);
            if (timeout_times<MAX_NUM_OF_RETRIES){
                timeout_times++;
                SendNAK();
            } else {
                // The third timeout gives up: a NAK, then an EOT, and the count starts over.
                // Setting timed_out makes a read loop still waiting in serialEvent stop.
                timeout_times=0;
                SendNAK();
                SendEOT();
                // Outside RECEIVING, an event made here is raised. In RECEIVING the download is
                // reported as failed, a single run ends, a list run returns to polling, and the
                // progress display drops back to 0%.
                if (statemachine.GetState()!=NetOStates.RECEIVING.toInt()){
                    EventOccurs(new NetOEvents("Timeout exceeded"));
                    timed_out=true;
                } else {
                    fireProtocolMessage(280, "ERROR not succeeded after 3 times", single_run?1:0);
                    if (single_run)
                        EventOccurs(NetOEvents.ESCAPE);
                    else EventOccurs(NetOEvents.RECEIVE_NAK_RETRY_MORE_3);
                    fireProgress(0,100,0,100);
                    timed_out=true;
                }
            }
        }
    }

    /**
     * The belonging method for the state machine
     */
    private class DEFAULTACTION extends StateAction {

        public void run() {
            // Nothing happens once the run has stopped.
            if (!protocol_is_running)
                return;

            try{
                timer.cancel();

                // Reports a non-fatal loss of sync, resets the sequence to 32, puts the machine
                // back in its begin state and raises CONNECTION_OPENED, so polling resumes with
                // the item current_poll_index names.
                fireProtocolMessage(290, "ERROR protocol out of sync", 0);
                ShowDebugMessage("DEFAULTACTION: Currentstate =", Integer.toString(statemachine.GetState()+1));
                command_seq_num=MIN_COMM_SEQ_NUM;
                statemachine.GotoBeginState();
                EventOccurs(NetOEvents.CONNECTION_OPENED);

            } catch (Exception ex){
                ShowDebugMessage("DEFAULTACTION","exception =  "+ex.toString());
            }
        }
    }

    /**
     * The belonging method for the state machine
     */
    private class SEND_FILE_CONTENTS extends StateAction {
        /**
         * offset is the file position of the chunk last built, and bytes_read is its count of file
         * bytes before DLE doubling; both survive between runs, and a NAK resend reuses them.
         */
        private int offset=0, bytes_read=0;
        private String filename="";
        /**
         * Eight bytes per frame besides the file data: DLE, STX, sequence, command id, last-chunk
         * flag, DLE, ETX and BCC.
         */
        private final int overhead=8;

        /**
         * Makes the next run start the file at offset 0; called once an upload has finished.
         */
        public void ResetBytesRead (){
            bytes_read=0;
        }

        public void run(){
            RandomAccessFile file=null;

            // The file is reopened for every chunk; if it is missing, the error is reported and
            // only a timeout is armed, so TIMEOUTCOUNT decides what happens next.
            try{ file=new RandomAccessFile(current_upload_file,"r");
            } catch (FileNotFoundException ex1) {
                fireProtocolMessage(320, "ERROR opening file", 0);
                timer.schedule(TimeOutCount, poll_speed*2);
                return;
            }

            try{
                int index, bytes_to_send;
                int postadd_message_index=5;

                // A new chunk starts where the previous one ended when the same file continues,
                // and at 0 otherwise. With MAX_MESSAGE_LENGTH 2048, a 5000-byte file goes out as
                // 2040, 2040 and 920 bytes at offsets 0, 2040 and 4080.
                if (!received_NAK){
                    if ((filename==current_upload_file) && (bytes_read!=0)){
                        offset+=bytes_read;
                        bytes_read=(int)(file.length())-offset;
                    } else {
                        offset=0;
                        filename=current_upload_file;
                        bytes_read=(int)file.length();
                    }
                    more_data_to_send=(bytes_read>(MAX_MESSAGE_LENGTH-overhead));
                    if (more_data_to_send)   // substract the overhead
                        bytes_read=MAX_MESSAGE_LENGTH-overhead;
                } //end if ! receivednak

                bytes_to_send=bytes_read+overhead;
                file.seek(offset);

                // bepalen grote van bytes om ook DLE's mee te sturen
                for (index=0;index<bytes_read;index++){
                    if (file.readByte()==DLE){
                        if (bytes_to_send<MAX_MESSAGE_LENGTH){
                            bytes_to_send++;
                        } else {
                            bytes_read--;
                            if (bytes_read==index)
                                bytes_to_send--;
                        }
                    }
                }

                // Bytes count toward the session total only the first time a chunk is sent, not on
                // a NAK resend.
                if (!received_NAK)
                    size_all_transferred+=bytes_read;

                int [] message = new int[bytes_to_send];
                message[0]=DLE;
                message[1]=STX;
                // The current sequence number is stamped, then advanced for the next frame.
                message[2]=command_seq_num;
                IncCommandSeqNum();
                message[3]=SEND_FILE_CONTENTS_ID;

                byte[] tmp_buffer=new byte[bytes_read];
                file.seek(offset);
                file.read(tmp_buffer);

                // postadd_message_index starts at 5 and grows by one with each DLE, which is
                // written twice: the chunk bytes 0x41, DLE, 0x42 fill message[5..8] with 0x41,
                // DLE, DLE, 0x42.
                for (index=0;index<bytes_read;index++){
                    if (tmp_buffer[index]==DLE){
                        message[index+postadd_message_index]=tmp_buffer[index];
                        postadd_message_index++;
                    }
                    message[index+postadd_message_index]=tmp_buffer[index];
                }
                // 0 if only part of file is sent, 255 if last part is sent
                if ((offset+bytes_read)!=file.length())
                    message[4]=0;
                else message[4]=255;
                // The flag is 0 while file bytes remain and 255 on the last chunk.
                // more_data_to_send is taken from it, so a chunk shortened for DLE bytes is
                // followed by another one even when the first estimate made it the last.
                more_data_to_send=(message[4]==0);

                message[message.length-3]=DLE;
                message[message.length-2]=ETX;
                // The BCC covers everything before it, doubled DLEs included.
                message[message.length-1]=CalculateBCC(message);
                Send(message);
                // The terminal must ACK or NAK within 2 * poll_speed ms.
                timer.schedule(TimeOutCount, poll_speed*2);
                // Per-file progress is the bytes up to the end of this chunk over the file length;
                // overall progress uses the session totals set by SEND_FILE_REQUEST.
                fireProgress(offset+bytes_read,file.length(), size_all_transferred, size_all_files);
                if (message[4]==255)
                    fireProtocolMessage(2050,"Sending file " + filename + " complete", 0);
            } catch (IOException ex) {
                fireProtocolMessage(330, "ERROR reading file", 0);
                timer.schedule(TimeOutCount, poll_speed*2);
            }

            try{
            file.close();
            }
            catch (IOException ex2)
            {ShowDebugMessage("SEND_FILE_CONTENTS", "File.Close Error: "+ex2.getMessage());  }
        }
    }

    /**
     * The belonging method for the state machine
     */
    private class SEND_FILE_INFO extends StateAction {

        public void run(){
            // 26 bytes is the largest frame: 4 header bytes, 11 name bytes, 4 length bytes that
            // may each be doubled, and DLE ETX BCC.
            int[] tmpmessage=new int[26];
            ListItem record;

            // Same lookup as in every session action: the item polled last.
            if (current_poll_index==0)
                record = (ListItem)poll_list.get(poll_list.size()-1);
            else record = (ListItem)poll_list.get(current_poll_index-1);
            String[] file_array = record.GetUploadFiles();
            String tmp_filename="";
            int index=0, tmp_index=0, file_index=0, bytes=0;

            // A NAK undoes the previous decrement, so the same file is sent again; a count of 0
            // starts a new upload with all files. Files go out from the last array entry to the
            // first, so for three files the order is index 2, then 1, then 0.
            if (received_NAK)
                num_files_to_send++;
            if (num_files_to_send==0)
                num_files_to_send=file_array.length;

            // A missing file is reported, and RECEIVE_EOT returns to polling; this action sends
            // nothing to the terminal.
            if (!(new File(file_array[num_files_to_send-1])).exists()){
                fireProtocolMessage(310, "ERROR file does not exist", 0);
                EventOccurs(NetOEvents.RECEIVE_EOT);
                return;
            }
            File file=new File(file_array[num_files_to_send-1]);
            current_upload_file=file.toString();

            tmpmessage[index++]=DLE;
            tmpmessage[index++]=STX;
            tmpmessage[index++]=command_seq_num;
            IncCommandSeqNum();
            tmpmessage[index++]=SEND_FILE_INFORMATION_ID;

            // 8.3 structuur kopieren
            while (tmp_index<11){

                // Builds an 11-character name, 8 for the base and 3 for the extension, with no
                // dot; spaces in the name are skipped. A short base is padded with spaces at the
                // last dot, so "report.txt" becomes "REPORT  TXT". At position 6, copying goes on
                // only if the dot comes two characters later; otherwise "~1" is added and the
                // extension follows, so "longfilename.doc" becomes "LONGFI~1DOC".
                while ((file_index<file.getName().length()-1) && (file.getName().charAt(file_index)==' '))
                file_index++;

                if (file_index<file.getName().length()){
                    if (file.getName().charAt(file_index)=='.'){
                        if (file_index==(file.getName().lastIndexOf("."))){
                           if (tmp_index==8){
                                file_index++;
                                tmp_filename+=file.getName().charAt(file_index++);
                            } else tmp_filename+=" ";
                        } else tmp_filename+=file.getName().charAt(file_index++);

                    } else if (tmp_index==6){
                                if (file.getName().charAt(file_index+2)=='.')
                                    tmp_filename+=file.getName().charAt(file_index++);
                                else {
                                    tmp_filename+="~1";
                                    tmp_index++;
                                    file_index=file.getName().lastIndexOf(".")+1;
                                }
                            } else tmp_filename+=file.getName().charAt(file_index++);
                    }
                tmp_index++;
                }

            tmp_filename=tmp_filename.toUpperCase();
            tmp_filename=String.format("%-11s", tmp_filename);  // an extension of fewer than 3 characters, or none
            tmp_index=0;
            while (tmp_index<11)
                tmpmessage[index++]=(tmp_filename.getBytes()[tmp_index++]);

            // file length as 4 bytes, -1 if it does not fit
            if (Long.toHexString(file.length()).compareTo(Integer.toHexString(-1))<=0)
                bytes=(int)(file.length());
            else bytes=-1;
            // Big-endian, with each byte that equals DLE sent twice: a length of 4112 (0x1010)
            // gives 0, 0, DLE, DLE, DLE, DLE. The (byte) cast leaves bytes from 128 upward as
            // negative ints; Send keeps their low eight bits, and the XOR in CalculateBCC keeps
            // those bits consistent.
            int shift_num=24;
            while (shift_num>=0){
                tmpmessage[index++]=(byte)(bytes>>>shift_num);
                if (tmpmessage[index-1]==DLE)
                    tmpmessage[index++]=DLE;
                shift_num=shift_num-8;
            }

            tmpmessage[index++]=DLE;
            tmpmessage[index++]=ETX;
            tmpmessage[index++]=CalculateBCC(tmpmessage);
            // Counted down here, so more_files_to_send tells the content ACK handler whether
            // another file follows.
            num_files_to_send--;
            more_files_to_send=(num_files_to_send>0);

            // The frame is copied into an array of exactly its length.
            int[] message = new int[index];
            index--;
            while(index>=0){
                message[index]=tmpmessage[index];
                index--;
            }
            Send(message);
            timer.schedule(TimeOutCount, poll_speed*2);
            fireProtocolMessage(2030,"Send file " + tmp_filename + ", of "+bytes+" bytes", 0);
        }
    }


    /**
     * The belonging method for the state machine
     */
    private class DECRYPT_FILE_CONTENTS extends StateAction {

        public void run(){

            try{
                ShowDebugMessage("Entered DECRYPT_FILE_CONTENTS state",Integer.toString(received_data.length));
                // A frame is accepted only with the contents command id, the expected sequence
                // number and a matching BCC.
                if ((received_data[COMM_ID_NUM_FIELD]==SEND_FILE_CONTENTS_ID) && (received_data[COMM_SEQ_NUM_FIELD]==command_seq_num)
                && (received_data[received_data.length-1]==CalculateBCC(received_data))){
                    IncCommandSeqNum();
                    retries=0;

                    //apend data to file and decrypt all DLE's
                    receive_file.seek(receive_file.length());
                    // The payload runs from index 5 up to the DLE ETX BCC trailer; a DLE DLE pair
                    // is written once, so 0x41, DLE, DLE, 0x42 writes 0x41, DLE, 0x42.
                    int index=5;
                    while(index<received_data.length-3){
                        if ((received_data[index]==DLE)&&(received_data[index+1]==DLE))
                            index++;
                        receive_file.write(received_data[index]);
                        size_all_transferred++;
                        index++;
                    }

                    // Per-file progress counts only the bytes added in this download, measured
                    // from the length the file had when opened.
                    fireProgress(receive_file.length()-initial_receive_length,size_receiving_file,size_all_transferred, size_all_files);
                    // A nonzero flag byte marks the last chunk, so the file is closed.
                    if (received_data[4]!=0){
                        receive_file.close();
                        fireProtocolMessage(2040,"Receiving file "+receiving_file_name.substring(receiving_file_name.lastIndexOf(File.separatorChar)+1)+" complete", single_run?1:0);
                    }

                    // The ACK arms a reply timeout, which the CORRECT_INFO transition replaces
                    // with the one set by RECEIVE.
                    SendACK();
                    EventOccurs(NetOEvents.CORRECT_INFO);
                } else {    //no correct data received
                    // The first two bad frames get a NAK and a wait for the resend; the third
                    // sends EOT, reports the failure, and ends a single run or returns to polling.
                    if (retries<MAX_NUM_OF_RETRIES){
                        SendNAK();
                        retries++;
                        EventOccurs(NetOEvents.NO_CORR_INFO_RETRY_LESS_3);
                    } else {
                        SendEOT();
                        retries=0;
                        fireProtocolMessage(280, "ERROR not succeeded after 3 times", single_run?1:0);
                        if (single_run)
                            EventOccurs(NetOEvents.ESCAPE);
                        else EventOccurs(NetOEvents.NO_CORR_INFO_RETRY_MORE_3);
                    }
                } //end is received data correct

            } catch (IOException ex){
                // A write failure always ends the run.
                SendEOT();
                retries=0;
                fireProtocolMessage(340, "ERROR writing to file", 1);
                EventOccurs(NetOEvents.ESCAPE);
            }
        }
    }


    /**
     * The belonging method for the state machine
     */
    private class DECRYPT_FILE_INFO extends StateAction {

        public void run(){
            int index;
            int exponent;
            // Starts at "0" so that the 999 limit in the DOWN_NEW loop is not met before the first
            // try.
            String extension = "0";
            ListItem record;

            if (current_poll_index==0)
                record = (ListItem)poll_list.get(poll_list.size()-1);
            else record = (ListItem)poll_list.get(current_poll_index-1);
            receiving_file_name = record.GetReceiveDir();

            // add a /  or \ to the folder name, based on the current platform
            if (receiving_file_name.charAt(receiving_file_name.length()-1)!=File.separatorChar)
                receiving_file_name=receiving_file_name+String.valueOf(File.separatorChar);

            // A receive directory that no longer exists ends the run.
            if (!(new File(receiving_file_name)).exists()){
                SendEOT();
                fireProtocolMessage(350, "ERROR not a valid pathname", 1);
                EventOccurs(NetOEvents.ESCAPE);
                return;
            }

            try{
                // Same acceptance rule as for content frames, with the file information command
                // id.
                if ((received_data[COMM_ID_NUM_FIELD]==SEND_FILE_INFORMATION_ID) && (received_data[COMM_SEQ_NUM_FIELD]==command_seq_num)
                && received_data[received_data.length-1]==CalculateBCC(received_data)){
                    IncCommandSeqNum();
                    retries=0;

                    //determine file name
                    for (index=0; index<11; index++){
                        // Bytes 4 to 14 hold the 8.3 name. A dot goes in before byte 8 and spaces
                        // are dropped, so "REPORT  TXT" becomes "report.txt" once lowercased.
                        if (index==8){
                            receiving_file_name=receiving_file_name+".";
                        }
                        if(received_data[index+4]!=32)
                            receiving_file_name=receiving_file_name+String.valueOf((char)received_data[index+4]);
                    }
                    receiving_file_name=receiving_file_name.toLowerCase();
                    //determine the length of the recieving file
                    index=15;
                    size_receiving_file=0;
                    // Four length bytes from index 15, big-endian with weights 16^6, 16^4, 16^2
                    // and 1; a doubled DLE has one byte skipped. For example 0, 0, 0x13, 0x88
                    // gives 19 * 256 + 136 = 5000.
                    for (exponent=6; exponent>=0; exponent=exponent-2){
                        if (received_data[index]==DLE)
                            index++;
                        size_receiving_file+=(received_data[index++]*(Math.pow(16,exponent)));
                    }
                    fireProtocolMessage(2010,"Receive file "+receiving_file_name.substring(receiving_file_name.lastIndexOf(File.separatorChar)+1)+", of "+size_receiving_file+" bytes", 0);

                    //Now determin what type of file has to be created RandomAccessFile order->(DOWNAPPEND, DOWNOVERWRITE, DOWNNEW)
                    switch (record.GetDownType()){
                        // DOWN_APPEND opens the existing file, if there is one, and content frames
                        // append to it.
                        case DOWN_APPEND: receive_file=new RandomAccessFile(receiving_file_name,"rw");

                        break;
                        // DOWN_OVERWRITE deletes the old file first, so the new one starts empty.
                        case DOWN_OVERWRITE:
                            if (new File(receiving_file_name).exists())
                                new File(receiving_file_name).delete();
                            receive_file=new RandomAccessFile(receiving_file_name,"rw");

                        break;
                        case DOWN_NEW:
                            // DOWN_NEW replaces the extension with 000, 001 and so on while the
                            // name exists: report.txt, then report.000, then report.001;
                            // report.999 is the last name tried.
                            index=-1;
                            while (new File(receiving_file_name).exists() && !extension.equalsIgnoreCase("999")){
                                index++;
                                extension=Integer.toString(index);
                                switch (extension.length()){
                                    case 1: extension="00"+extension;
                                    break;
                                    case 2: extension="0"+extension;
                                    break;
                                 default:
                                }
                                receiving_file_name=receiving_file_name.substring(0,receiving_file_name.lastIndexOf(".")+1)+extension;
                            }
                            // If even that name exists, the file is refused with an EOT; a list
                            // run goes back to polling.
                            if (new File(receiving_file_name).exists()) {
                                SendEOT();
                                fireProtocolMessage(370, "ERROR creating file with unique extension", single_run?1:0);
                                if (single_run)
                                    EventOccurs(NetOEvents.ESCAPE);
                                else EventOccurs(NetOEvents.NO_CORR_INFO_RETRY_MORE_3);
                                return;
                            } else receive_file=new RandomAccessFile(receiving_file_name,"rw");
                        break;
                    default:
                    }

                    // Recorded so that progress counts only the bytes this download adds.
                    initial_receive_length=receive_file.length();

                    SendACK();
                    EventOccurs(NetOEvents.CORRECT_INFO);
                } else {
                    // Bad frames follow the same two-retry rule as content frames.
                    if (retries<MAX_NUM_OF_RETRIES){
                        SendNAK();
                        retries++;
                        EventOccurs(NetOEvents.NO_CORR_INFO_RETRY_LESS_3);
                    } else {
                        SendEOT();
                        retries=0;
                        fireProtocolMessage(280, "ERROR not succeeded after 3 times", single_run?1:0);
                        if (single_run)
                            EventOccurs(NetOEvents.ESCAPE);
                        else EventOccurs(NetOEvents.NO_CORR_INFO_RETRY_MORE_3);
                    }
                } //end if recieved data is correct

            } catch (FileNotFoundException ex){
                // A file that cannot be created ends the run.
                SendEOT();
                fireProtocolMessage(360, "ERROR cannot open/create file", 1);
                EventOccurs(NetOEvents.ESCAPE);
            } catch (IOException ioEx){
                ShowDebugMessage("Decrypt file info", "trouble receiving file length");
            }
        }
    }


    /**
     * The belonging method for the state machine
     */
    private class RECEIVE extends StateAction {

        public void run(){

            ShowDebugMessage("Entered RECEIVE state","");
            // Waits for the next frame from the terminal, which must start within 2 * poll_speed
            // ms; serialEvent does the reading.
            timer.cancel();
            timer.schedule(TimeOutCount, 2*poll_speed);
        }
    }


    /**
     * The belonging method for the state machine
     */
    private class SEND_FILE_REQUEST extends StateAction {

        public void run(){
            ListItem record;

            if (current_poll_index==0)
                record = (ListItem)poll_list.get(poll_list.size()-1);
            else record = (ListItem)poll_list.get(current_poll_index-1);
            String[] file_array=record.GetUploadFiles();
            String terminal_id=record.GetTerminalID();

            int index=0, tmp_index=0, bytes=0;
            // 27 bytes is the largest frame: 4 header bytes, 6 id bytes, priority, file type, a
            // 2-byte file count and a 4-byte total whose bytes may each be doubled, and DLE ETX
            // BCC.
            int[] tmpmessage = new int[27];

            tmpmessage[index++]=DLE;
            tmpmessage[index++]=STX;
            tmpmessage[index++]=command_seq_num;
            IncCommandSeqNum();
            tmpmessage[index++]=SEND_FILE_REQUEST_ID;
            // The left-hand index is fixed before index++ runs on the right, so id byte i lands at
            // position i + 4; the id is then padded with spaces up to position 9.
            while (index<(terminal_id.length()+4))
                tmpmessage[index]=terminal_id.getBytes()[index++-4];
            while (index<10)
                tmpmessage[index++]=32;
            tmpmessage[index++]=PRIORITY_DEFAULT;     //priority
            tmpmessage[index++]=FILETYPE_OTHER_FILE;     //file type

            //number of files as 2 bytes
            int shift_num=8;
            // The file count as two big-endian bytes, with a byte equal to DLE doubled.
            while (shift_num>=0){
                tmpmessage[index++]=(file_array.length>>>shift_num);
                if (tmpmessage[index-1]==DLE)
                    tmpmessage[index++]=DLE;
                shift_num=shift_num-8;
            }

            tmp_index=0;

            // Total size of all files; once the sum would pass Integer.MAX_VALUE it becomes -1 and
            // summing stops. A missing file adds 0, since File.length returns 0 for it.
            while ((tmp_index<file_array.length) && (bytes!=-1)){
                File file=new File(file_array[tmp_index]);
                if (bytes+file.length()<=Integer.MAX_VALUE)
                    bytes=(int)(bytes+file.length());
                else bytes=-1;
                tmp_index++;
            }
            // The total becomes the base for overall progress during the upload.
            size_all_files=bytes;
            size_all_transferred=0;

            shift_num=24;
            while (shift_num>=0){
                tmpmessage[index++]=(byte)(bytes>>>shift_num);
                if (tmpmessage[index-1]==DLE)
                    tmpmessage[index++]=DLE;
                shift_num=shift_num-8;
            }


            tmpmessage[index++]=DLE;
            tmpmessage[index++]=ETX;
            tmpmessage[index++]=CalculateBCC(tmpmessage);

            int[] message = new int[index];
            index--;
            while(index>=0){
                message[index]=tmpmessage[index];
                index--;
            }
            Send(message);

            // The terminal's ACK or NAK must come within 2 * poll_speed ms.
            timer.schedule(TimeOutCount, poll_speed*2);
            fireProtocolMessage(2020,"Send " + file_array.length + " files, with a total of "+size_all_files+" bytes", 0);
        }
    }


    /**
     * The belonging method for the state machine
     */
    private class SEND_FILE_STRUCTURE extends StateAction {

        public void run(){
            ListItem record;

            if (current_poll_index==0)
                record = (ListItem)poll_list.get(poll_list.size()-1);
            else record = (ListItem)poll_list.get(current_poll_index-1);
            String terminal_id=record.GetTerminalID();

            int[] message = new int[13]; //dle,stx,seq,commandid,id(6),dle,etx,bcc
            ShowDebugMessage("Entered SEND_FILE_STRUCTURE state","");
            message[0]=DLE;
            message[1]=STX;
            message[2]=command_seq_num;
            IncCommandSeqNum();
            message[3]=SEND_FILE_STRUCTURE_ID;
            // Id bytes fill positions 4 to 9 and spaces pad the rest, so an id of "A1" gives A, 1
            // and four spaces.
            for (int index=0; index<terminal_id.length(); index++){
               message[index+4]=terminal_id.getBytes()[index];
            }
            for (int index=terminal_id.length(); index<POLL_ID_LENGTH; index++){
               message[index+4]=32;
            }
            message[10] = DLE;
            message[11] = ETX;
            message[12] = CalculateBCC(message);
            Send(message);
            // No timeout is armed here; READY_SENDING moves to RECEIVING, whose action arms one.
            // The same frame is built again when the terminal NAKs it.
            EventOccurs(NetOEvents.READY_SENDING);
        }
    }


    /**
     * The belonging method for the state machine
     */
    private class RECEIVE_REQUEST extends StateAction {

        public void run(){

            try{
                int bcc=0, index=0;
                ListItem record;

                if (current_poll_index==0)
                    record = (ListItem)poll_list.get(poll_list.size()-1);
                else record = (ListItem)poll_list.get(current_poll_index-1);
                ShowDebugMessage("Entered RECEIVE_REQUEST state","");
                // The host's number advances only when the terminal used the expected one; the
                // request is handled either way.
                if (received_data[COMM_SEQ_NUM_FIELD]==command_seq_num)
                    IncCommandSeqNum();
                bcc=CalculateBCC(received_data);

                // A send-file request means the terminal has files for the host; it is served
                // unless the item is upload-only.
                if ((received_data[COMM_ID_NUM_FIELD]==SEND_FILE_REQUEST_ID) && (bcc==received_data[received_data.length-1])
                && (record.GetComType()!=COM_UPLOAD)){

                    size_all_files=0;
                    int num_files=0, exponent=2;

                    // The file count starts at index 12, after the 4 header bytes, 6 id bytes,
                    // priority and file type. Weights 16^2 and 1 make it big-endian, so 0, 3 means
                    // 3 files; the four total-size bytes are read the same way, with one byte of
                    // each doubled DLE skipped.
                    index=12;
                    while (exponent>=0){
                        if (received_data[index]==DLE)
                            index++;
                        num_files+=(received_data[index++]*(Math.pow(16,exponent)));
                        exponent=exponent-2;
                    }

                    exponent=6;
                    while (exponent>=0){
                        if (received_data[index]==DLE)
                            index++;
                        size_all_files+=(received_data[index++]*(Math.pow(16,exponent)));
                        exponent=exponent-2;
                    }
                    size_all_transferred=0;
                    // The ACK goes out before SENDFILE_REQUEST moves on to sending the file
                    // structure frame.
                    SendACK();
                    fireProtocolMessage(2000,"Receiving "+num_files+" files, with a total of "+size_all_files+" bytes", 0);
                    EventOccurs(NetOEvents.SENDFILE_REQUEST);

                } else if ((received_data[COMM_ID_NUM_FIELD]==RECEIVE_FILE_REQUEST_ID) && (bcc==received_data[received_data.length-1])
                && (record.GetComType()!=COM_DOWNLOAD)){

                    // A receive-file request asks the host for files and is served unless the item
                    // is download-only; an item with no files ends the exchange with EOT and goes
                    // back to polling.
                    if (record.GetUploadFiles().length!=0){
                        SendACK();
                        EventOccurs(NetOEvents.RECEIVEFILE_REQUEST);
                    } else {
                        SendEOT();
                        EventOccurs(NetOEvents.WRONG_REQUEST);
                    }
                } else {

                    // Anything else gets a NAK. The message names the first cause found, checked
                    // in the order BCC, download-only, upload-only, and polling resumes.
                    SendNAK();
                    if (bcc!=received_data[received_data.length-1])
                        fireProtocolMessage(230, "BCC did not match", 0);
                    else if (record.GetComType()==COM_DOWNLOAD)
                        fireProtocolMessage(260, "ERROR download only", 0);
                    else if (record.GetComType()==COM_UPLOAD)
                        fireProtocolMessage(270, "ERROR upload only", 0);
                    EventOccurs(NetOEvents.WRONG_REQUEST);
                }
            } catch (Exception ex){
                // Any exception, such as a frame too short for these indexes, is answered with a
                // NAK, and polling resumes.
                SendNAK();
                fireProtocolMessage(240, "ERROR Undefined error", 0);
                EventOccurs(NetOEvents.WRONG_REQUEST);
            }
        }
    }


    /**
     * The belonging method for the state machine
     */
    private class STOP extends StateAction {

        public void run(){

            // Acts only while running and clears the flag first, so a second stop event does
            // nothing.
            if (protocol_is_running){
                ShowDebugMessage("Entered STOP state","");
                protocol_is_running=false;
                timer.cancel();
                ShowDebugMessage("","Timer cancelled");
                // SendEOT also closes any open download file and resets the sequence number.
                SendEOT();
                ShowDebugMessage("","Sent EOT");
                // Closing the port ends serial events for this run; StartListNeto opens it again
                // through OpenPort.
                port.close();
                ShowDebugMessage("","Port Closed");

                // A single run ended by ESCAPE stops quietly; any other stop, including one from
                // StopRunning, reports message 140 as fatal.
                if (single_run)
                    single_run=false;
                else fireProtocolMessage(140, "ERROR user terminated NetO", 1);

            }
        }
    }


    /**
     * The belonging method for the state machine
     */
    private class DESTROY extends StateAction {

        public void run(){
            ShowDebugMessage("Entered DESTROY state","");
            // Only the shared timer is closed; the port is closed by STOP.
            timer.close();
        }
    }


    /**
     * The belonging method for the state machine
     */
    private class POLL extends StateAction {

        public void run(){
            try{
                String id="";
                // A poll is 9 bytes: 'P', the id padded with spaces to six, then DLE ENQ. The id
                // "A1" gives P, A, 1, four spaces, DLE, ENQ.
                byte[] pollmsg=new byte[9];

                pollmsg[0]='P';
                pollmsg[7]=DLE;
                pollmsg[8]=ENQ;

                id=((ListItem)poll_list.get(current_poll_index)).GetTerminalID();
                int i=0;

                while (i<id.length()){      //copy ACTUAL ID
                    pollmsg[i+1]=id.getBytes()[i];
                    i++;
                }
                while (i<POLL_ID_LENGTH){    //fill the other characters
                    pollmsg[i+1]=32;
                    i++;
                }

                // The index moves on before the terminal answers, round-robin: with three items
                // the polls go 0, 1, 2, 0, which is why the session actions read the item just
                // before it.
                if (current_poll_index<(poll_list.size()-1))
                    current_poll_index =current_poll_index+1;
                else current_poll_index=0;

                Send(pollmsg);
                // Listeners learn which terminal was just addressed.
                fireShowPoll(id);
            }
            catch (Exception ex) {
                // Any exception, such as one from an empty poll list, is reported as fatal.
                fireProtocolMessage(70, "ERROR during polling commando", 1);
            }
        }
    }
}
