/*
 * Speaks a binary TCP protocol in which every message starts with a 32-byte header: byte 0 is the
 * command, and bytes 4 to 7 hold the payload length, low byte first. Network_Start opens a command
 * socket and a video socket to the same address, starts one reader thread per socket and sends the
 * login. ParsePacket handles the login reply by registering the channel on the video socket and
 * requesting live video on the command socket. Each reader appends raw bytes to an ArrayQueue
 * owned by PlayerSource.PlayerCore and calls DemuxCmdVideoData, which cuts out whole packets for
 * ParsePacket; video payloads go through DhStreamParser, and the frames it returns are queued for
 * the player with back-pressure. Progress and errors are reported only through the integer
 * CurStatu, and ThreadisTrue is the shared run flag that Network_Stop clears before closing both
 * sockets.
 */
package com.RendaLor.MESourceLayer;

import android.util.Log;

import com.encode.RC4;
import com.stream.dhparser.DhStreamParser;
import com.stream.dhparser.FrameInfor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Holds the state of one session. The synchronized methods share this object's monitor with the
 * wait calls in ParsePacket, and those calls release it while the player queues are full.
 */
public class DvrProtocol {
    /**
     * Command codes go in byte 0 of the header, and replies carry codes of their own: a login sent
     * as 160 is answered as 176. ParsePacket acts only on 176 and 188.
     */
    public static final int	    CMD_Login					= 160;
    public static final int	    CMD_LoginRes				= 176;			// 送出登陆请求和服务器回应
    public static final int	    CMD_Monitor_Pic				= 10;
    public static final int	    CMD_GetChnName				= 168;			// 获取当前DVR中通道名称
    public static final int	    CMD_GetChnNameRes			= 184;			// 获取当前DVR中通道名称回应
    public static final int	    CMD_PTZControl				= 18;
    public static final int	    CMD_HeartBeat				= 161;
    public static final int	    CMD_HeartBeatRes			= 177;
    public static final int	    CMD_RegistSubConn			= 241;		// 注册子通道
    public static final int	    CMD_VideoDataRes			= 188;		// 发送全部视频/图片数据
    public static final int	    CMD_RequestVideo			= 17;			// 送出请求或者说服务器回应视频/图片数据接受情况
    /**
     * Every packet, sent or received, begins with this many header bytes. The full size of a
     * received packet is this value plus the payload length read from header bytes 4 to 7.
     */
    public static final int	    HEADER_SIZE					= 32;
    /**
     * GetRequestVideoCmd returns null for a channel above this value; channel 32 itself is still
     * accepted.
     */
    public static final int	    MAX_CHANNEL_NUM				= 32;


    //动环兼容句柄内宏定义订制
    public static final byte	HKMD_STOP = 0x0 ;			// 停止
    /**
     * The HK codes are the values callers pass to SetPtz and SendPTZtoNetwork. SendPTZtoNetwork
     * maps each one to its PTZ_ code before the packet is built, so the HK values are never
     * written to the wire.
     */
    public static final byte	HKMD_UP = 0x9 ;			// '上'
    public static final byte	HKMD_DOWN = 0xa ;			// '下'
    public static final byte	HKMD_LEFT = 0xb ;			// '左'
    public static final byte	HKMD_RIGHT = 0xc ;			// '右'
    public static final byte	HKACTION_ZOOMReduce = 0x5 ;
    public static final byte	HKACTION_ZOOMADD	= 0x6 ;
    public static final byte	HKACTION_FOCUSADD = 0x7 ;			// "Focus前"
    public static final byte	HKACTION_FOCUSReduce = 0x8 ;			// "Focus后"
    /**
     * The Circle codes are mapped to PTZ_APERTURE_ADD and PTZ_APERTURE_DEC.
     */
    public static final byte	HKACTION_Circle_Add = 0xd ;
    public static final byte	HKACTION_Circle_Reduce = 0xe ;

    /**
     * ParseLoginRes stores this in PacketInfo.m_nResult on success, and maps every failure to a
     * negative value from -1 to -8.
     */
    public static final int     NET_LOGIN_SUCCSS             = 0;

    /**
     * Compared with FrameInfor.VideoTpye to route each extracted frame. MPEG4, HI_H264 and H264 go
     * to the video queue; AMR, AMR1 and G711A go to the audio queue; any other type is only
     * logged.
     */
    public static final int	     DH_ENCODE_UNKNOWN	      = 0x0;
    public static final int     DH_ENCODE_VIDEO_MPEG4    = 0x1;
    public static final int     DH_ENCODE_VIDEO_HI_H264  = 0x2;
    public static final int     DH_ENCODE_VIDEO_JPEG     = 0x3;
    public static final int     DH_ENCODE_VIDEO_H264     = 0x4;
    public static final int     DH_ENCODE_AUDIO_PCM8     = 0x7;

    public static final int     DH_ENCODE_AUDIO_G729     = 0x8;
    public static final int     DH_ENCODE_AUDIO_IMA      = 0x9;
    public static final int     DH_ENCODE_AUDIO_PCM_MULAW= 0xa;
    public static final int     DH_ENCODE_AUDIO_G721     = 0xb;
    public static final int     DH_ENCODE_AUDIO_PCM8_VWIS= 0xc;
    public static final int     DH_ENCODE_AUDIO_ADPCM    = 0xd;
    public static final int     DH_ENCODE_AUDIO_G711A    = 0xe;
    public static final int     DH_ENCODE_AUDIO_AMR1     = 0xf;
    public static final int     DH_ENCODE_AUDIO_AMR         = 0x14;
    public static final int     DH_ENCODE_AUDIO_TALK        = 0x1E;

    //PTZ命令宏
    public static final int 	PTZ_UP				=0x00;
    /**
     * For the plain PTZ control type, GetPtzControlCmd writes the same number as these constants
     * into the action byte; for example, PTZ_FOCUS_ADD puts 7 into header byte 10.
     */
    public static final int 	PTZ_DOWN			=0x01;

    public static final int 	PTZ_LEFT			=0x02;
    public static final int 	PTZ_RIGHT			=0x03;

    public static final int 	PTZ_ZOOM_ADD		=0x04;
    public static final int 	PTZ_ZOOM_DEC		=0x05;

    public static final int 	PTZ_FOCUS_ADD		=0x07;
    public static final int 	PTZ_FOCUS_DEC		=0x08;

    public static final int 	PTZ_APERTURE_ADD	=0x09;
    public static final int 	PTZ_APERTURE_DEC	=0x0a;


    public static final int 	PTZ_POINT_MOVE		=0x10;

    /**
     * PTZ_LAMP differs from the motion commands: byte 11 carries parm1 instead of the fixed 10,
     * and parm2 picks one of three fixed values for byte 16.
     */
    public static final int 	PTZ_LAMP		=0x0e;

    //控制类型
    public static final int 	AFK_CONTROL_TYPE_PTZ		=0x001;
    /**
     * With AFK_CONTROL_TYPE_PTZ the builders translate type2 through a switch.
     * AFK_CONTROL_TYPE_DHPTZ writes type2 into byte 10 as given and passes the parameters through.
     * Any other type yields an all-zero packet.
     */
    public static final int 	AFK_CONTROL_TYPE_DHPTZ		=0x002;
    /**
     * The builders leave the speed byte 12 at zero for PTZ_POINT_LOOP and PTZ_POINT_MOVE; among
     * the other codes, only PTZ_LAMP does the same.
     */
    public static final int PTZ_POINT_LOOP		=0x0f;
    /**
     * Counts command-thread passes, and a heartbeat is sent when the count reaches 600. Because it
     * starts at 30, the first heartbeat goes out after 571 passes; after that one goes out every
     * 600 passes, which is at least 18 seconds given the 30 ms sleep in each pass.
     */
    public int					HeartBeatIndex	            =30;
    /**
     * Carries the login, video requests, heartbeats and PTZ commands, and the command thread reads
     * its replies. CloseConn sets it to null, after which Network_Send and SendPTZtoNetwork return
     * without sending.
     */
    public Socket	            socketcmd	                = null;
    /**
     * Connects to the same address and port as socketcmd. The channel registration is the only
     * message written to it, and the video thread reads from it.
     */
    public Socket	            socketvideo	                = null;
    public int		            currentPos	                = 0;
    public InputStream	        instream	                = null;

    /**
     * Session state returned by GetSourceState. Values set in this class: 4 while connecting, 3 on
     * connect failure, the login result (0 or -1 to -8), 5 after a successful login, 1 on each
     * video packet, 2 on stop, -9 on a send or read failure, -10 at the no-data limit, -11 for a
     * packet that cannot be parsed, and -13 when the current channel is beyond the device's count.
     */
    private int		            CurStatu	                = 0;

    /**
     * Stream wrappers around the two sockets, created anew by each Network_Start; the command
     * socket's input is kept as a plain InputStream because only available and read are used on
     * it.
     */
    private DataOutputStream	doscmd					    = null;
    private InputStream		    discmd					    = null;
    private DataOutputStream	dosvideo					= null;
    private DataInputStream	    disvideo					= null;

    /**
     * Filled by the first successful login reply and reused by later ones. The registration step
     * in Network_Send reads the register ID from it, so that step needs a successful login first.
     */
    private LoginRepondInfo     loginInfo					= null;
    /**
     * Cleaned up and replaced on every Network_Start, so each session starts with a fresh parser.
     */
    private DhStreamParser	    StreamParser				= null;

    /**
     * Scratch buffer of 0x20000 (131072) bytes that GetOneFrame fills with one frame at a time.
     * Each frame is copied out before the next call overwrites the buffer, which is why its
     * position is reset to 0 before each read.
     */
    public ByteBuffer           pInBuffer264				= ByteBuffer.allocate(0x20000);
    /**
     * Counts the video frames queued since construction; nothing in this class resets it.
     */
    public long	                GetAllFrameindex			= 0;
    /**
     * Zero-based channel used for registration, video requests and PTZ commands. It must be below
     * the channel count from the login reply, or ParsePacket sets state -13.
     */
    public int				    CurChanelIndex			    = 0;
    /**
     * Idle counter of the command thread. It goes up on each pass that reads nothing and is reset
     * by each video data packet and by Network_Stop. When it passes 600 the thread sets state -10
     * and ends.
     */
    public int				    checkContinueNodata			= 0;
    /**
     * Run flag shared by both reader loops, the demux loop and the queue-full waits in
     * ParsePacket. Network_Start sets it and Network_Stop clears it.
     */
    private boolean			    ThreadisTrue				= false;
    private Thread			    videothread				    = null;
    private Thread			    cmdthread				    = null;
    public String				Address					    = null;
    public int				    Port						= 0;
    public String				Username					= null;
    public String				Password					= null;

    /**
     * Player side that owns the byte queues, the frame queues, the codec flags and the frame size
     * fields this class writes.
     */
    public MESourceControl      PlayerSource;
    /**
     * PTZ_ code of the last motion command SendPTZtoNetwork sent. The stop command uses the
     * caller's LastPtztype argument instead.
     */
    int						    myLastPtztype			    = -1 ;

    /**
     * Collects audio frames until a batch is full. At 0x5000 (20480) bytes, it must hold a whole
     * batch: 20 AMR frames or 10 G711A frames.
     */
    public byte[]				AudioData				    = new byte[0x5000];
    public int				    AudioOffset				    = 0;
    /**
     * Number of frames now in AudioData; it is zeroed together with AudioOffset each time a batch
     * is queued.
     */
    public int				    AudioPacketNum				= 0;

    /**
     * Network_Start replaces the parser made here, but this one lets test feed data without
     * connecting.
     */
    public DvrProtocol(MESourceControl _obj){
        PlayerSource=_obj;
        StreamParser=new DhStreamParser();
    }

    /**
     * Encrypts contenx with RC4, using the key's bytes in the platform default charset. A null
     * key, or any exception from RC4, returns null instead of throwing.
     */
    public static byte[] getRC4(byte[] contenx, String key) {
        if(key == null) return null ;
        try {
            RC4 temprc4 = new RC4();
            temprc4.setKey(key.getBytes());
            return temprc4.encrypt(contenx);
        } catch(Exception e) {
            return null;
        }

    }

    /**
     * Channel count from the last successful login, or 8 before any login has succeeded.
     */
    public int GetChanelnum() {
        if (loginInfo != null) {
            return loginInfo.m_nChnCount;
        } else {
            return 8;
        }
    }

    /**
     * Decodes one whole packet as cut by DemuxCmdVideoData: data holds the header followed by the
     * payload, and len is their total size. Only login replies and video data are acted on; other
     * command types are ignored, and the method always returns 0.
     */
    public synchronized int ParsePacket(byte[] data, int len, PacketInfo pkt) {
        // Java bytes are signed, so command 176 arrives as -80 and adding 256 turns it back into
        // 176.
        pkt.m_nType = data[0];
        if (pkt.m_nType < 0) {
            pkt.m_nType = 256 + pkt.m_nType ;
        }
        // Each length byte is made unsigned before shifting so that sign extension cannot reach
        // the higher bits. For example, bytes 0x10 0x02 0x00 0x00 give 0x0210, a 528-byte payload.
        int[] nNum = new int[4];
        for(int i=0;i<4;i++){
            nNum[i]=data[i+4] ;
            if(nNum[i]<0){
                nNum[i] = nNum[i]+256 ;
            }
        }
        pkt.m_nLenth= nNum[3]<<24|nNum[2]<<16|nNum[1]<<8|nNum[0] ;
        switch (pkt.m_nType) {
            case CMD_LoginRes:
                ParseLoginRes(data, len, pkt);
                // The state first becomes the raw login result: 0 on success or a negative code on
                // failure.
                SetSourceState(pkt.m_nResult);
                if (pkt.m_result != null) {
                    // ParseLoginRes sets m_result only on success, so a failed login keeps its
                    // negative state. On success, the current channel must also be within the
                    // reported count.
                    if (CurChanelIndex < ((LoginRepondInfo) pkt.m_result).m_nChnCount) {
                        if (pkt.m_nResult == 0) {
                            // First registers the video socket for the channel, then requests live
                            // video on the command socket. Network_Send is synchronized on the
                            // same monitor this method already holds.
                            SetSourceState(5);
                            Network_Send(3, CurChanelIndex);
                            Network_Send(4, CurChanelIndex);
                        }
                    } else {
                        SetSourceState(-13);
                    }
                }

                break;
            case CMD_VideoDataRes:
                // Any video packet counts as traffic, so the command thread's idle counter is
                // reset here.
                SetSourceState(1);
                checkContinueNodata = 0;
                // Rejects a negative length, or one longer than the bytes actually received,
                // before it sizes a buffer or drives a copy; state -11 marks the bad packet.
                if (pkt.m_nLenth < 0 || pkt.m_nLenth > len - HEADER_SIZE || pkt.m_nLenth > data.length - HEADER_SIZE) {
                    Log.e("ParsePacket", "invalid packet length:" + pkt.m_nLenth);
                    SetSourceState(-11);
                    break;
                }
                try {
                    // Only the payload, without the 32-byte header, is copied out and fed to the
                    // parser; frames are then pulled out one at a time.
                    ByteBuffer pInBuffer = ByteBuffer.allocate(pkt.m_nLenth);
                    pInBuffer.put(data, HEADER_SIZE, pkt.m_nLenth);
                    pInBuffer.position(0);
                    StreamParser.InputData(pInBuffer);
                    int ret = 0;
                    // Drains every frame the parser can produce from the data fed so far; a
                    // Framesize of 0 means no frame is ready and ends the loop.
                    do {
                        pInBuffer264.position(0);
                        FrameInfor tmpFrameInfor = StreamParser.GetOneFrame(pInBuffer264);
                        ret = tmpFrameInfor.Framesize;
                        if (ret == 0)
                            break;
                        if (tmpFrameInfor.VideoTpye == DvrProtocol.DH_ENCODE_VIDEO_MPEG4
                                || tmpFrameInfor.VideoTpye == DvrProtocol.DH_ENCODE_VIDEO_HI_H264
                                || tmpFrameInfor.VideoTpye == DvrProtocol.DH_ENCODE_VIDEO_H264) {
                            // Sets videotype to 1 for MPEG4 and to 0 for both H.264 variants.
                            if (tmpFrameInfor.VideoTpye == DvrProtocol.DH_ENCODE_VIDEO_MPEG4) {
                                PlayerSource.PlayerCore.videotype = 1;
                            } else {
                                PlayerSource.PlayerCore.videotype = 0;
                            }
                            pInBuffer264.position(0);
                            GetAllFrameindex++;
                            TSourceFrame mFrame = new TSourceFrame();
                            mFrame.iData = new byte[ret];
                            pInBuffer264.get(mFrame.iData, 0, ret);
                            mFrame.iLen = ret;
                            mFrame.iPTS = 0;
                            mFrame.Framekind = (byte) tmpFrameInfor.Iframe;

                            // Framekind copies FrameInfor.Iframe. When a frame with kind 0 arrives
                            // while more than 60 frames are queued, the queued frames are cleared
                            // and this frame becomes the head of the queue.
                            if (mFrame.Framekind == 0) {
                                Log.d("ParsePacket", "Recive I FRAME..... size is:" + PlayerSource.PlayerCore.mPacket.size());
                                if ((PlayerSource.PlayerCore.mPacket.size() > 60)) {
                                    PlayerSource.PlayerCore.mPacket.clear();
                                }

                            }
                            // Back-pressure: while 100 or more frames are queued, wait(20)
                            // releases this object's monitor and checks again every 20 ms. It
                            // stops waiting when the player drains the queue or the session stops,
                            // and the reader thread is held here until then.
                            while (PlayerSource.PlayerCore.mPacket.size() >= 100 && ThreadisTrue) {
                                wait(20);
                            }
                            // The size is fixed at 176 by 144 for every frame; nothing in the
                            // stream changes it.
                            PlayerSource.videoFormatWidth = 176 ;
                            PlayerSource.videoFormatHeight = 144 ;
                            PlayerSource.PlayerCore.mPacket.enQueue(mFrame);

                        } else if (tmpFrameInfor.VideoTpye == DvrProtocol.DH_ENCODE_AUDIO_AMR
                                || tmpFrameInfor.VideoTpye == DvrProtocol.DH_ENCODE_AUDIO_AMR1) {
                            // AMR frames are batched: 20 frames are joined in AudioData before one
                            // TSourceFrame is queued, and the method waits while the audio queue
                            // holds 30 or more.
                            PlayerSource.PlayerCore.audiotype = 1;
                            pInBuffer264.position(0);
                            // Appends this frame after the earlier ones in the batch. A frame that
                            // would run past the 20480-byte end of AudioData throws, and the
                            // packet ends with state -11.
                            pInBuffer264.get(AudioData, AudioOffset, ret);
                            AudioOffset += ret;
                            AudioPacketNum++;

                            if (AudioPacketNum >= 20) {
                                TSourceFrame mFrame = new TSourceFrame();
                                mFrame.iData = new byte[AudioOffset];
                                System.arraycopy(AudioData, 0, mFrame.iData, 0, AudioOffset);
                                mFrame.iLen = AudioOffset;
                                mFrame.iPTS = 0;
                                // The batch's Framekind comes from the last frame added.
                                mFrame.Framekind = (byte) tmpFrameInfor.Iframe;

                                while (PlayerSource.PlayerCore.mPacketaudio.size() >= 30 && ThreadisTrue) {
                                    wait(20);
                                }
                                PlayerSource.videoFormatWidth = 176 ;
                                PlayerSource.videoFormatHeight = 144 ;
                                PlayerSource.PlayerCore.mPacketaudio.enQueue(mFrame);
                                AudioOffset = 0;
                                AudioPacketNum = 0;
                            }
                        }else if (tmpFrameInfor.VideoTpye==DvrProtocol.DH_ENCODE_AUDIO_G711A) {
                            // G711A frames are batched the same way, but in groups of 10, with up
                            // to 50 batches queued before the wait, and audiotype is set to 0
                            // instead of 1.
                            PlayerSource.PlayerCore.audiotype=0;
                            pInBuffer264.position(0);
                            pInBuffer264.get(AudioData, AudioOffset, ret);
                            AudioOffset+=ret;
                            AudioPacketNum++;
                            if(AudioPacketNum>=10){
                                TSourceFrame mFrame = new TSourceFrame();
                                mFrame.iData=new byte[AudioOffset];
                                System.arraycopy(AudioData, 0,mFrame.iData, 0, AudioOffset);
                                mFrame.iLen=AudioOffset;
                                mFrame.iPTS=0;
                                mFrame.Framekind = (byte)tmpFrameInfor.Iframe;
                                while(PlayerSource.PlayerCore.mPacketaudio.size() >= 50 && ThreadisTrue)
                                    wait(20);
                                PlayerSource.videoFormatWidth = 176 ;
                                PlayerSource.videoFormatHeight = 144 ;
                                PlayerSource.PlayerCore.mPacketaudio.enQueue(mFrame);
                                AudioOffset=0;
                                AudioPacketNum=0;
                            }

                        }else{
                            // Other types, such as JPEG and the remaining audio codes, are logged
                            // and dropped.
                            Log.d("ParsePacket", "Recive Audio FRAME Type is....." + tmpFrameInfor.VideoTpye);
                        }
                    } while (true);
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-11);
                }
                break;
        }
        return 0;
    }

    /**
     * Turns the login reply header into a result code in pkt.m_nResult. Byte 8 is the outcome,
     * byte 9 the failure reason, byte 10 the channel count, and bytes 16 to 19 the register ID
     * that GetChnRegCmd later sends back. For example, byte 8 = 1 with byte 9 = 2 gives -3, and
     * byte 8 = 3 gives -4, the same code as reason 3.
     */
    private int ParseLoginRes(byte[] pBuf, int len, PacketInfo pkt) {
        pkt.m_nResult=pBuf[8] ;
        if (pBuf[8] == 0) {
            if (loginInfo == null) {
                loginInfo = new LoginRepondInfo();
            }
            // The channel count is stored before logging; byte 11 only chooses a log message.
            loginInfo.m_nChnCount = pBuf[10];
            if(pBuf[11]==8){
                Log.d("ParseLoginRes","Code  is  H264 m_nChnCount is:"+loginInfo.m_nChnCount);
            }else if(pBuf[11]==9){
                Log.d("ParseLoginRes","Code  is  MPEG4 m_nChnCount is:"+loginInfo.m_nChnCount);
            }

            pkt.m_result = loginInfo;
            pkt.m_nResult = NET_LOGIN_SUCCSS;
            // Copies the 4-byte register ID at offset 16 into m_registerID, which must already be
            // at least 4 bytes long.
            System.arraycopy(pBuf, HEADER_SIZE-16, loginInfo.m_registerID, 0, 4);
        } else if(pBuf[8] == 1){
            // Reason 5 has no case of its own, so it falls through to -7 along with any other
            // unknown reason.
            switch (pBuf[9]) {
                case 0 :
                    pkt.m_nResult = -1 ;
                    break ;
                case 1 :
                    pkt.m_nResult = -2 ;
                    break ;
                case 2 :
                    pkt.m_nResult = -3 ;
                    break ;
                case 3 :
                    pkt.m_nResult = -4 ;
                    break ;
                case 4 :
                    pkt.m_nResult = -5 ;
                    break ;
                case 6 :
                    pkt.m_nResult = -6 ;
                    break ;
                default :
                    pkt.m_nResult = -7 ;
                    break ;
            }
        } else if(pBuf[8] == 3){
            pkt.m_nResult = -4 ;
        }else{
            pkt.m_nResult = -8 ;
        }
        return 0;
    }

    /**
     * Splits a buffer of UTF-8 names separated by "&&" into exactly nCount entries. For example,
     * "A&&B" with nCount 3 gives "A", "B" and "2": the text after the last separator becomes the
     * next name, and each slot still empty gets its own index as text. An nCount of zero or less
     * returns null.
     */
    public String[] ParseGetChnNameRes(byte[] pBuf, int nLen, int nCount) {
        if (nCount > 0) {
            String[] names = new String[nCount];
            int begin = 0;
            int nAdd = 0;
            int i = 0 ;
            // 通道名之间以"&&"分隔
            for (i = 0; i < nLen; i++) {
                // 38 is the code for '&'. The check on i + 1 stops a single '&' in the last byte
                // from reading past nLen.
                if (38 == pBuf[i] && (i + 1 < nLen) && (38 == pBuf[i + 1]))
                {
                    try {
                        names[nAdd] = new String(pBuf, begin, i - begin,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        names[nAdd] = "";
                        e.printStackTrace();
                    }
                    begin = i + 2;
                    // Skips the second '&', so "&&&" counts as one separator followed by a name
                    // that starts with '&'.
                    ++i;
                    ++nAdd;
                    // Stops once nCount names are found; any remaining bytes are ignored.
                    if (nAdd >= nCount) {
                        break;
                    }
                }
            }

            // The text after the last separator, or the whole buffer if there was none, becomes
            // the next name. A buffer ending in "&&" gives an empty name here.
            if (nAdd < nCount) {
                try {
                    names[nAdd] = new String(pBuf, begin, nLen - begin,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    names[nAdd] = "";
                    e.printStackTrace();
                }
                ++nAdd;
            }
            for (i = nAdd; i < nCount; ++i) {
                names[i] = String.valueOf(i);
            }
            return names;
        }
        return null;
    }

    /**
     * Builds the login packet. If user and password are each 8 bytes or shorter, the user goes at
     * byte 8 and the password at byte 16 inside the header. If either is longer, "user&&password"
     * follows the header and its length goes into bytes 4 to 7: user "admin" with a 9-byte
     * password gives 5 + 9 + 2 = 16 extension bytes and a 48-byte packet. With a null user or
     * password, only the fixed header bytes are sent.
     */
    public byte[] GetLoginCmd(String user, String passwd, int nSpecCap, int ver)
    {
        int nPKGLen = HEADER_SIZE;
        int nUserLen=0 ;
        int nPwdLen=0 ;
        if(user!=null&&passwd!=null){
            // Lengths are counted in bytes of the platform default charset, the same encoding used
            // for the copies below, so the 8-byte limit is in bytes, not characters.
            nUserLen = user.getBytes().length;
            nPwdLen = passwd.getBytes().length;
        }

        if (nUserLen > 8 || nPwdLen > 8) {
            nPKGLen = nPKGLen + (nUserLen + nPwdLen +2);
        }

        // Bytes 18 and 19 are written before the credentials, so a short-form password of three or
        // more bytes, copied from byte 16, replaces them.
        byte[] pbuf = new byte[nPKGLen];
        pbuf[18]=3 ;
        pbuf[19] = 0 ;
        pbuf[0] = (byte) CMD_Login;
        pbuf[24] = 4 ;
        pbuf[25] = 1 ;
        pbuf[26] = 0 ;
        if(user!=null&&passwd!=null){
        if ((nUserLen <= 8) && (nPwdLen <= 8)) {
            byte[] tmp = user.getBytes();
            System.arraycopy(tmp, 0, pbuf, 8, tmp.length);
            tmp = passwd.getBytes();
            System.arraycopy(tmp, 0, pbuf, 16, tmp.length);
        } else {
            String retString = user + "&&" + passwd;
            byte[] tmp = retString.getBytes();
            System.arraycopy(tmp, 0, pbuf, HEADER_SIZE, tmp.length);
            // nExtLen matches the appended bytes, both strings plus the two '&' characters, and is
            // stored low byte first, in the same order as any received length.
            int nExtLen = nUserLen + nPwdLen + 2;
            int nIndex = 4;
            pbuf[nIndex + 3] = (byte) (nExtLen >> 24);
            pbuf[nIndex + 2] = (byte) ((nExtLen & 0x00ff0000) >> 16);
            pbuf[nIndex + 1] = (byte) ((nExtLen & 0x0000ff00) >> 8);
            pbuf[nIndex + 0] = (byte) (nExtLen & 0x000000ff);
        }
    	}
        return pbuf;
    }

    /**
     * Same layout as GetLoginCmd, but the user name is changed. In the short form, 3 is added to
     * each of the first user.length() bytes; in the long form, only the first byte of
     * "user&&password" gets 3 added. Network_Send picks this variant when
     * PlayerCore.UserNameErrorIndex is 1.
     */
    public byte[] GetwatchnetLoginCmd(String user, String passwd, int nSpecCap, int ver)
    {
        int nPKGLen = HEADER_SIZE;
        int nUserLen=0 ;
        int nPwdLen=0 ;
        if(user!=null&&passwd!=null){
            nUserLen = user.getBytes().length;
            nPwdLen = passwd.getBytes().length;
        }

        if (nUserLen > 8 || nPwdLen > 8) {
            nPKGLen = nPKGLen + (nUserLen + nPwdLen +2);
        }

        byte[] pbuf = new byte[nPKGLen];
        pbuf[18]=3 ;
        pbuf[19] = 0 ;
        pbuf[0] = (byte) CMD_Login;
        pbuf[24] = 4 ;
        pbuf[25] = 1 ;
        pbuf[26] = 0 ;
        if(user!=null&&passwd!=null){
            if ((nUserLen <= 8) && (nPwdLen <= 8))
            {
                byte[] tmp = user.getBytes();
                for(int i=0;i<user.length();i++)
                {
                    tmp[i] += 3 ;
                }
                System.arraycopy(tmp, 0, pbuf, 8, tmp.length);
                tmp = passwd.getBytes();
                System.arraycopy(tmp, 0, pbuf, 16, tmp.length);
            }
            else
            {
                String retString = user + "&&" + passwd;
                byte[] tmp = retString.getBytes();
                tmp[0] += 3;
                System.arraycopy(tmp, 0, pbuf, HEADER_SIZE, tmp.length);
                int nExtLen = nUserLen + nPwdLen + 2;
                int nIndex = 4;
                pbuf[nIndex + 3] = (byte) (nExtLen >> 24);
                pbuf[nIndex + 2] = (byte) ((nExtLen & 0x00ff0000) >> 16);
                pbuf[nIndex + 1] = (byte) ((nExtLen & 0x0000ff00) >> 8);
                pbuf[nIndex + 0] = (byte) (nExtLen & 0x000000ff);
            }
        }
        return pbuf;
    }

    /**
     * A header with only the command byte set and a payload length of zero.
     */
    public byte[] GetHeartBeatCmd() {
        byte[] heartbeat = new byte[HEADER_SIZE];
        heartbeat[0] = (byte) CMD_HeartBeat;
        return heartbeat;
    }

    /**
     * Builds the registration sent on the video socket. Bytes 8 to 11 carry the register ID from
     * the login reply, byte 12 is 1, and byte 13 is the channel counted from 1, so channel 0 is
     * sent as 1. registerID needs at least 4 bytes.
     */
    public byte[] GetChnRegCmd(int nChnID, byte[] registerID) {
        byte[] cmd = new byte[HEADER_SIZE];
        cmd[0] = (byte) CMD_RegistSubConn;
        for (int i = 0; i < 4; ++i) {
            cmd[i + 8] = registerID[i];
        }
        cmd[12] = 1;
        cmd[13] = (byte)(nChnID+1);
        return cmd;
    }

    public byte[] GetRequestVideoCmd(int channel, int nSubType, boolean bStart) {
        // Channels above MAX_CHANNEL_NUM give null, so callers must check the result before use.
        if(channel>MAX_CHANNEL_NUM)
            return null;
        // Channels 16 and up use a text extension whose length is stored in byte 4 alone, and
        // nSubType and bStart are not used. For channel 20 the text is 53 characters long, giving
        // an 85-byte packet.
        if (channel >= 0x10) {
            String tempstr = "ChannelName:" + channel + "\r\n"
                    + "Stream:" + 1 + "\r\n" + "Operate:" + 0x01 + "\r\n"
                    + "Protocol:tcp\r\n\r\n";
            int nExtLen = tempstr.length();
            byte[] data = new byte[HEADER_SIZE + nExtLen];
            data[0] = (byte) CMD_RequestVideo;
            data[HEADER_SIZE-6] = 8;
            data[HEADER_SIZE-3] = 1;
            data[4] = (byte) nExtLen;
            byte[] dataExt = tempstr.getBytes();
            for (int i = 0; i < nExtLen; ++i) {
                data[i + HEADER_SIZE] = dataExt[i];
            }
            return data;
        } else {
            // Channels below 16 use a 16-byte extension with one sub-type byte per channel, and
            // the start flag goes in header byte 8 + channel. For channel 2 with bStart set and
            // sub-type 1, bytes 10 and 34 become 1 and byte 4 holds 16.
            int nExtLen = 0x10;
            byte[] data = new byte[HEADER_SIZE + nExtLen];
            data[0] = (byte) CMD_RequestVideo;
            if (bStart) {
                data[channel + HEADER_SIZE-24] = 1;
            }
            if (nSubType != 0) {
                data[channel + HEADER_SIZE] = (byte) nSubType;
            }
            data[4] = (byte) nExtLen;
            return data;
        }
    }

    /**
     * Builds a 32-byte PTZ packet with the channel in byte 9. For the plain type, byte 10 is the
     * action, byte 11 the fixed 10 and byte 12 the speed from parm1. For the pass-through type,
     * the caller's type2 and parameters are written as given. A plain type2 with no case leaves
     * byte 10 at 0, the same as PTZ_UP.
     */
    public byte[] GetPtzControlCmd(int ch, int type1,int type2,int  parm1, int parm2,int parm3,byte[] pParam4) {
        byte[] data = new byte[HEADER_SIZE];
        if(type1==AFK_CONTROL_TYPE_PTZ){
            data[0] = (byte) CMD_PTZControl;
            data[HEADER_SIZE-23] = (byte) ch;
            switch (type2) {
                case PTZ_DOWN:
                    data[HEADER_SIZE-22] = 1;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_UP:
                    data[HEADER_SIZE-22] = 0;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_LEFT:
                    data[HEADER_SIZE-22] = 2;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_RIGHT:
                    data[HEADER_SIZE-22] = 3;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_ZOOM_ADD:
                    data[HEADER_SIZE-22] = 4;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_ZOOM_DEC:
                    data[HEADER_SIZE-22] = 5;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_FOCUS_ADD:
                    data[HEADER_SIZE-22] = 7;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_FOCUS_DEC:
                    data[HEADER_SIZE-22] = 8;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_POINT_LOOP:
                    data[HEADER_SIZE-22] =15;
                    data[HEADER_SIZE-21] =10;
                    break;
                case PTZ_POINT_MOVE:
                    data[HEADER_SIZE-22] =16;
                    data[HEADER_SIZE-21] =10;
                    break;
                case PTZ_APERTURE_ADD:
                    data[HEADER_SIZE-22] =9;
                    data[HEADER_SIZE-21] =10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_APERTURE_DEC:
                    data[HEADER_SIZE-22] =10;
                    data[HEADER_SIZE-21] =10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_LAMP:
                    data[HEADER_SIZE-22] = 14;
                    data[HEADER_SIZE-21] = (byte) parm1;
                    // A parm2 outside 0 to 2 leaves byte 16 at 0.
                    if(parm2==0){
                        data[HEADER_SIZE-16] = 0x0f;
                    }else if(parm2==1){
                        data[HEADER_SIZE-16] = 0x4c;
                    }else if(parm2==2){
                        data[HEADER_SIZE-16] = 0x63;
                    }
                    break;
            }

        }else if(type1 == AFK_CONTROL_TYPE_DHPTZ){
            data[0] = (byte) CMD_PTZControl;
            data[HEADER_SIZE-23] = (byte) ch;
            data[HEADER_SIZE-22] = (byte) type2;
            // Type 0x33 spreads parm1, parm2 and parm3 over bytes 20 to 23, 24 to 27 and 28 to 31,
            // low byte first, but each byte keeps only its low four bits. For example, parm1 =
            // 0x1234 gives 0x04, 0x02, 0x00, 0x00.
            if(type2==0x33){
                data[HEADER_SIZE-12] =(byte)(parm1 & 0x0f);
                data[HEADER_SIZE-11] =(byte)((parm1>>8) & 0x0f);
                data[HEADER_SIZE-10] = (byte)((parm1>>16) & 0x0f);
                data[HEADER_SIZE-9] = (byte)((parm1>>24) & 0x0f);
                data[HEADER_SIZE-8] =(byte)(parm2 & 0x0f);
                data[HEADER_SIZE-7] =(byte)((parm2>>8) & 0x0f);
                data[HEADER_SIZE-6] = (byte)((parm2>>16) & 0x0f);
                data[HEADER_SIZE-5] = (byte)((parm2>>24) & 0x0f);
                data[HEADER_SIZE-4] = (byte)(parm3 & 0x0f);
                data[HEADER_SIZE-3] =(byte)((parm3>>8) & 0x0f);
                data[HEADER_SIZE-2] = (byte)((parm3>>16) & 0x0f);
                data[HEADER_SIZE-1] = (byte)((parm3>>24) & 0x0f);

            }else{
                // For any other pass-through type, bytes 11, 12 and 16 take the low byte of parm1,
                // parm2 and parm3.
                data[HEADER_SIZE-21] = (byte) parm1;
                data[HEADER_SIZE-20] = (byte) parm2;
                data[HEADER_SIZE-16] = (byte) parm3;
            }
        }

        return data;
    }

    /**
     * For the plain type, the only difference from GetPtzControlCmd is byte 8 set to 1, and type2
     * names the action being stopped. The pass-through branch builds the same bytes as
     * GetPtzControlCmd.
     */
    public byte[] GetPtzControlStopCmd(int ch, int type1,int type2,int  parm1, int parm2,int parm3,byte[] pParam4) {
        byte[] data = new byte[HEADER_SIZE];
        if(type1==AFK_CONTROL_TYPE_PTZ){
            data[0] = (byte) CMD_PTZControl;
            data[HEADER_SIZE-24] = 1;
            data[HEADER_SIZE-23] = (byte) ch;
            switch (type2) {
                case PTZ_DOWN:
                    data[HEADER_SIZE-22] = 1;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_UP:
                    data[HEADER_SIZE-22] = 0;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_LEFT:
                    data[HEADER_SIZE-22] =  2;
                    data[HEADER_SIZE-21] =  10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_RIGHT:
                    data[HEADER_SIZE-22] =  3;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_ZOOM_ADD:
                    data[HEADER_SIZE-22] =  4;
                    data[HEADER_SIZE-21] = 10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_ZOOM_DEC:
                    data[HEADER_SIZE-22] = 5;
                    data[HEADER_SIZE-21] =  10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_FOCUS_ADD:
                    data[HEADER_SIZE-22] =  7;
                    data[HEADER_SIZE-21] =  10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_FOCUS_DEC:
                    data[HEADER_SIZE-22] =  8;
                    data[HEADER_SIZE-21] =  10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_POINT_LOOP:
                    data[HEADER_SIZE-22] =  15;
                    data[HEADER_SIZE-21] =  10;
                    break;
                case PTZ_POINT_MOVE:
                    data[HEADER_SIZE-22] =  16;
                    data[HEADER_SIZE-21] =  10;
                    break;
                case PTZ_APERTURE_ADD:
                    data[HEADER_SIZE-22] = 9;
                    data[HEADER_SIZE-21] =  10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_APERTURE_DEC:
                    data[HEADER_SIZE-22] = 10;
                    data[HEADER_SIZE-21] =  10;
                    data[HEADER_SIZE-20] = (byte) parm1;
                    break;
                case PTZ_LAMP:
                    data[HEADER_SIZE-22] = 14;
                    data[HEADER_SIZE-21] =  (byte) parm1;
                    if(parm2==0){
                        data[HEADER_SIZE-16] = 0x0f;
                    }else if(parm2==1){
                        data[HEADER_SIZE-16] = 0x4c;
                    }else if(parm2==2){
                        data[HEADER_SIZE-16] = 0x63;
                    }
                    break;
            }

        }else if(type1 == AFK_CONTROL_TYPE_DHPTZ){
            data[0] = (byte) CMD_PTZControl;
            data[HEADER_SIZE-23] = (byte) ch;
            data[HEADER_SIZE-22] = (byte) type2;
            if(type2==0x33){
                data[HEADER_SIZE-12] =(byte)(parm1 & 0x0f);
                data[HEADER_SIZE-11] =(byte)((parm1>>8) & 0x0f);
                data[HEADER_SIZE-10] = (byte)((parm1>>16) & 0x0f);
                data[HEADER_SIZE-9] = (byte)((parm1>>24) & 0x0f);
                data[HEADER_SIZE-8] =(byte)(parm2 & 0x0f);
                data[HEADER_SIZE-7] =(byte)((parm2>>8) & 0x0f);
                data[HEADER_SIZE-6] = (byte)((parm2>>16) & 0x0f);
                data[HEADER_SIZE-5] = (byte)((parm2>>24) & 0x0f);
                data[HEADER_SIZE-4] = (byte)(parm3 & 0x0f);
                data[HEADER_SIZE-3] =(byte)((parm3>>8) & 0x0f);
                data[HEADER_SIZE-2] = (byte)((parm3>>16) & 0x0f);
                data[HEADER_SIZE-1] = (byte)((parm3>>24) & 0x0f);

            }else{
                data[HEADER_SIZE-21] = (byte) parm1;
                data[HEADER_SIZE-20] = (byte) parm2;
                data[HEADER_SIZE-16] = (byte) parm3;
            }
        }

        return data;
    }

    /**
     * Requests the channel names: command 168 with byte 8 set to 1 and no payload.
     */
    public byte[] GetChnNameCmd() {
        byte[] data = new byte[HEADER_SIZE];
        data[0] = (byte) CMD_GetChnName;
        data[HEADER_SIZE-24] = 1;
        return data;
    }

    /**
     * Opens both connections and starts the session. It returns true once the sockets are
     * connected and the login has been passed to Network_Send, not when the login succeeds, which
     * shows later in the state. It holds this object's monitor while connecting, for up to 12
     * seconds per socket.
     */
    public synchronized boolean Network_Start() {
        try {
            // The run flag is raised before the threads are created, so their loops do not exit on
            // their first check.
            SetSourceState(4);
            ThreadisTrue = true;
            Log.d("TCP", "connecting......");
            if (StreamParser != null)
                StreamParser.Cleanup();
            StreamParser = new DhStreamParser();
            socketcmd = new Socket();
            socketvideo = new Socket();
            Log.d("TCP", "connecten!!!!");
            // 0x2004 is 8196 bytes, the same size as the reader threads' read buffers.
            socketcmd.setReceiveBufferSize(0x2004);
            // Both sockets connect to the same address and port, each with a 12000 ms connect
            // timeout; a timeout or any other failure sets state 3 and returns false.
            socketcmd.connect(new InetSocketAddress(Address, Port), 12000);
            socketvideo.connect(new InetSocketAddress(Address, Port), 12000);
            socketcmd.setReceiveBufferSize(0x2004);
            doscmd = new DataOutputStream(socketcmd.getOutputStream());
            discmd = new DataInputStream(socketcmd.getInputStream());
            dosvideo = new DataOutputStream(socketvideo.getOutputStream());
            disvideo = new DataInputStream(socketvideo.getInputStream());
            Thread.sleep(500);
            cmdthread = new Thread(null, doCmdThreadProcessing, "CmdThread");
            // 启动线程
            videothread = new Thread(null, doVideoThreadProcessing, "VideoThread");
            cmdthread.start();
            videothread.start();
            // The login is sent last, after both readers are running, so the command thread reads
            // the reply and passes it to ParsePacket.
            Network_Send(1, 0);
            return true;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            SetSourceState(3);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            SetSourceState(3);// 连接错误
            return false;
        }
    }

    // 100 重新请求实时视频，其余为云台命令
    public void SetPtz(int PtzCmd,int LastPtzcmd){
        if(PtzCmd==100){
            Network_Send(4, CurChanelIndex);
        }else{
            // Every value other than 100 is an HK code, and LastPtzcmd is used only when PtzCmd is
            // HKMD_STOP.
            SendPTZtoNetwork(PtzCmd, LastPtzcmd, CurChanelIndex);
        }
    }

    /**
     * Takes effect for the next registration, video request or PTZ command; it sends nothing
     * itself.
     */
    public void SetCurChanel(int tempCurChanelIndex){
        CurChanelIndex = tempCurChanelIndex;
    }

    //Send 1:命令登陆，3:视频登陆，4:请求实时视频，5:心跳
    public synchronized void Network_Send(int type, int DChannel) {
        // Both sockets must exist and be connected; after CloseConn they are null, and every send
        // is skipped. Types other than 1, 3, 4 and 5 do nothing.
        if (socketcmd == null || socketvideo==null)
            return;
        if (!(socketcmd.isConnected()&&socketvideo.isConnected()))
            return;
        switch (type) {
            case 1: // 登录命令
                try {
                    byte[] messes = null ;
                    // UserNameErrorIndex picks the login form: 1 uses the form with the changed
                    // user name, and any other value uses the standard form. Building the
                    // registration resets it to 0.
                    if(PlayerSource.PlayerCore.UserNameErrorIndex==0){
                        messes = GetLoginCmd(Username, Password, 1, 0);
                        Log.d("TCP", "send LoginRequest");
                    }else if(PlayerSource.PlayerCore.UserNameErrorIndex==1){
                        messes = GetwatchnetLoginCmd(Username, Password, 1, 0);
                        Log.d("TCP", "send watchnetLoginRequest");
                    }else{
                        messes = GetLoginCmd(Username, Password, 1, 0);
                        Log.d("TCP", "send LoginRequest1111");
                    }
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case 3: // 视频注册命令
                try {
                    // Needs loginInfo from a successful login; without it, the exception is caught
                    // here and the state becomes -9. The registration is written to the video
                    // socket, unlike every other message.
                    byte[] messes = GetChnRegCmd(DChannel, loginInfo.m_registerID);
                    PlayerSource.PlayerCore.UserNameErrorIndex = 0 ;
                    Log.d("TCP", "send ChnRegCmd");
                    int length = messes.length;
                    dosvideo.write(messes, 0, length);
                    dosvideo.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case 4: // 需求视频命令
                try {
                    // Always requests sub-type 1 with the start flag set. For a channel above 32
                    // the builder returns null, and the resulting exception is caught here as
                    // state -9.
                    byte[] messes = GetRequestVideoCmd(DChannel, 1, true);
                    int length = messes.length;
                    Log.d("TCP", "send RequestVideoCmd"+length);
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case 5: // 心跳包命令
                try {
                    byte[] messes = GetHeartBeatCmd();
                    Log.d("TCP", "send HeartBeatCmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Turns an HK code into a PTZ packet on the command socket, always at speed 5, and records the
     * matching PTZ_ code in myLastPtztype. Codes with no case, such as 1 or 100, send nothing.
     */
    public synchronized void SendPTZtoNetwork(int Ptztype, int LastPtztype, int DChannel){
        if (socketcmd == null || socketvideo==null)
            return;
        if (!(socketcmd.isConnected()&&socketvideo.isConnected()))
            return;
        switch (Ptztype) {
            case HKMD_UP:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_UP, 5, 0, 0, null);
                    Log.d("TCP", "send PTZ_UP Cmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_UP;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case HKMD_DOWN:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_DOWN, 5, 0, 0, null);
                    Log.d("TCP", "send PTZ_DOWN Cmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_DOWN;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case HKMD_LEFT:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_LEFT, 5, 0, 0, null);
                    Log.d("TCP", "send HeartBeatCmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_LEFT;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case HKMD_RIGHT:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_RIGHT, 5, 0, 0, null);
                    Log.d("TCP", "send HeartBeatCmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_RIGHT;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case HKACTION_ZOOMADD:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_ZOOM_ADD, 5, 0, 0, null);
                    Log.d("TCP", "send HeartBeatCmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_ZOOM_ADD;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case HKACTION_ZOOMReduce:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_ZOOM_DEC, 5, 0, 0, null);
                    Log.d("TCP", "send HeartBeatCmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_ZOOM_DEC;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case HKACTION_FOCUSADD:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_FOCUS_ADD, 5, 0, 0, null);
                    Log.d("TCP", "send HeartBeatCmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_FOCUS_ADD;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case HKACTION_FOCUSReduce:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_FOCUS_DEC, 5, 0, 0, null);
                    Log.d("TCP", "send HeartBeatCmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_FOCUS_DEC;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case HKACTION_Circle_Add:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_APERTURE_ADD, 5, 0, 0, null);
                    Log.d("TCP", "send HeartBeatCmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_APERTURE_ADD;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            case HKACTION_Circle_Reduce:
                try {
                    byte[] messes = GetPtzControlCmd(DChannel, AFK_CONTROL_TYPE_PTZ, PTZ_APERTURE_DEC, 5, 0, 0, null);
                    Log.d("TCP", "send HeartBeatCmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                    myLastPtztype = PTZ_APERTURE_DEC;
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            // Builds a stop packet for the action the caller says was last active. LastPtztype is
            // an HK code and is mapped here to the PTZ_ code that the stop builder expects.
            case HKMD_STOP://stop flag
                try {
                    int activelastptztype = -1;
                    if(LastPtztype==HKMD_UP){
                        activelastptztype = PTZ_UP;
                    }else if(LastPtztype==HKMD_DOWN){
                        activelastptztype = PTZ_DOWN;
                    }else if(LastPtztype==HKMD_LEFT){
                        activelastptztype = PTZ_LEFT;
                    }else if(LastPtztype==HKMD_RIGHT){
                        activelastptztype = PTZ_RIGHT;
                    }else if(LastPtztype==HKACTION_ZOOMADD){
                        activelastptztype = PTZ_ZOOM_ADD;
                    }else if(LastPtztype==HKACTION_ZOOMReduce){
                        activelastptztype = PTZ_ZOOM_DEC;
                    }else if(LastPtztype==HKACTION_FOCUSADD){
                        activelastptztype = PTZ_FOCUS_ADD;
                    }else if(LastPtztype==HKACTION_FOCUSReduce){
                        activelastptztype = PTZ_FOCUS_DEC;
                    }else if(LastPtztype==HKACTION_Circle_Add){
                        activelastptztype = PTZ_APERTURE_ADD;
                    }else if(LastPtztype==HKACTION_Circle_Reduce){
                        activelastptztype = PTZ_APERTURE_DEC;
                    }

                    // An unrecognised LastPtztype leaves -1, which matches no case in the stop
                    // builder, so the packet carries only the command, the stop flag and the
                    // channel.
                    byte[] messes = GetPtzControlStopCmd(DChannel, AFK_CONTROL_TYPE_PTZ, activelastptztype, 5, 0, 0, null);
                    Log.d("TCP", "send stop Cmd");
                    int length = messes.length;
                    doscmd.write(messes, 0, length);
                    doscmd.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    SetSourceState(-9);
                }
                break;
            default:
                break;
        }// end switch
    }// end function

    /**
     * Clears the run flag, sets state 2 and, after 100 ms, closes both sockets. The pause is
     * longer than the readers' 30 ms sleep, which gives them time to see the cleared flag before
     * the sockets go.
     */
    public synchronized void Network_Stop() {
        try {
            ThreadisTrue = false;
            checkContinueNodata = 0;
            SetSourceState(2);
            Thread.sleep(100);
            Log.d("TCP", "disconnect");
            CloseConn();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shuts down both directions before closing, skips a socket that never connected, and sets
     * both fields to null so later sends return early. If the first socket throws, the second is
     * not closed and the fields keep their values.
     */
    private synchronized void CloseConn() {
        try {
            if (socketcmd != null&&socketcmd.isConnected()) {
                socketcmd.shutdownInput();
                socketcmd.shutdownOutput();
                socketcmd.close();
            }
            if (socketvideo != null&&socketvideo.isConnected()) {
                socketvideo.shutdownInput();
                socketvideo.shutdownOutput();
                socketvideo.close();
            }
            socketcmd = null;
            socketvideo = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 用于在视频发送区收取视频data包
    public void VideoThreadProcessing() throws InterruptedException {
        try {
            boolean tag = true;
            byte[] datavideoEx = new byte[8196];
            int left=PlayerSource.PlayerCore.mQueue.size-PlayerSource.PlayerCore.mQueue.length();
            while (tag&&ThreadisTrue) {
                // Reads only while the last measured free space in mQueue is larger than the
                // 8196-byte buffer; that space is measured at start and after each read.
                if ((disvideo.available() > 0)&&(left>datavideoEx.length)) {
                    int Readdatasize = disvideo.read(datavideoEx, 0, 8196);
                    if (Readdatasize > 0) {
                        PlayerSource.PlayerCore.mQueue.enqueue(datavideoEx, Readdatasize);
                    }
                    // Demuxing runs after every read, and a packet that is still incomplete stays
                    // in the queue for the next pass.
                    DemuxCmdVideoData(PlayerSource.PlayerCore.mQueue);
                    left=PlayerSource.PlayerCore.mQueue.size-PlayerSource.PlayerCore.mQueue.length();
                }
                Thread.sleep(30);
            }
        } catch(Exception e) {
            e.printStackTrace();
            SetSourceState(-9);
        }

    }

    // 用于在视频接受区的cmd包的发送发送与接受
    public void CmdThreadProcessing() throws InterruptedException{
        try {
            int left=PlayerSource.PlayerCore.mQueuecmd.size-PlayerSource.PlayerCore.mQueuecmd.length();
            byte[] datacmdEx = new byte[8196];
            while (ThreadisTrue) {
                if ((discmd.available() > 0)&&(left>datacmdEx.length)) {
                    int Readdatasize = discmd.read(datacmdEx, 0, 8196);
                    if (Readdatasize > 0) {
                        PlayerSource.PlayerCore.mQueuecmd.enqueue(datacmdEx, Readdatasize);
                        DemuxCmdVideoData(PlayerSource.PlayerCore.mQueuecmd);
                        left=PlayerSource.PlayerCore.mQueuecmd.size-PlayerSource.PlayerCore.mQueuecmd.length();
                    }
                }// end if
                else
                {
                    // continue nodata Index
                    checkContinueNodata=checkContinueNodata+1;
                    // At 601 idle passes, at least 18 seconds given the 30 ms sleep, the state
                    // becomes -10 and this loop ends. The video thread keeps running because
                    // ThreadisTrue is still set.
                    if(checkContinueNodata>600)
                    {
                        SetSourceState(-10);
                        checkContinueNodata=0;
                        break;
                    }
                }
                Thread.sleep(30);
                // The heartbeat is sent only while the command socket is connected, and the
                // counter resets either way.
                if (HeartBeatIndex >= 600) {
                    if (socketcmd != null&&socketcmd.isConnected()) {
                        Network_Send(5, 0);
                    }
                    HeartBeatIndex = 0;
                }
                HeartBeatIndex++;
            }// end while
        } catch (Exception e) {
            e.printStackTrace();
            SetSourceState(-9);
        }
    }

    /**
     * Runnable that Network_Start gives to the video thread. VideoThreadProcessing catches its own
     * exceptions, including an interrupted sleep, as state -9.
     */
    public Runnable doVideoThreadProcessing = new Runnable() {
        @Override
        public void run() {
            try {
                VideoThreadProcessing();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runnable that Network_Start gives to the command thread, running CmdThreadProcessing once
     * until that loop ends.
     */
    public Runnable doCmdThreadProcessing = new Runnable() {
        @Override
        public void run() {
            try {
                CmdThreadProcessing();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    // 小端字节序转int
    private int ByteArrayToint(byte [] b)
    {
        // Works from b[3] down to b[0], shifting 8 bits each step, so b[0] ends up as the lowest
        // byte. Masking with 0xff stops a negative byte from setting the upper bits: {0x30, 0x01,
        // 0, 0} gives 0x0130 = 304.
        int res = 0;
        int mask = 0xff;
        for(int i = 3; i >= 0; i --){
            res <<= 8;
            res |= b[i]&mask;
        }
        return res;
    }

    /**
     * Cuts complete packets from the front of mQueue and passes each one to ParsePacket. It needs
     * more than 8 bytes to read a header's type and length, and it stops without consuming
     * anything while a packet is incomplete, so the next read can add the rest. Any failure sets
     * state -11.
     */
    public synchronized void DemuxCmdVideoData(ArrayQueue mQueue) throws Exception {
        try {
            int bytes_left = mQueue.length();
            while (bytes_left > 8&&ThreadisTrue) {
                PacketInfo pkt = new PacketInfo();
                byte bytes[] = new byte[4];
                for (int j = 0; j < 4; ++j){
                    bytes[j] = mQueue.dequeue();
                }
                pkt.m_nType = bytes[0];
                if(pkt.m_nType<0){
                    pkt.m_nType = 256 + pkt.m_nType ;
                }
                for (int j = 0; j < 4; ++j){
                    bytes[j] = mQueue.dequeue();
                }
                // len is the whole packet, header plus payload: a payload length of 16 means 48
                // bytes must be in the queue.
                pkt.m_nLenth	= ByteArrayToint(bytes);
                int len = pkt.m_nLenth + HEADER_SIZE;
                // ParsePacket reads the type and length again from the packet's first bytes, so
                // the eight bytes just read are handed back with GotoBack(8) before dequeue(len)
                // takes the whole packet.
                mQueue.GotoBack(8);
                // A negative length, or one so large that adding 32 overflows, is logged, and the
                // loop stops with the bytes left in the queue.
                if (pkt.m_nLenth >= 0 && len > 0) {
                    // 数据包尚未接收完整，等待后续数据
                    if (len > mQueue.length()) {
                        break;
                    }
                } else {
                    Log.e("DemuxCmdVideoData", "len is:" + len);
                    break;
                }
                // ParsePacket runs on this thread under the same monitor, so its queue-full waits
                // also pause demuxing for this queue.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(mQueue.dequeue(len));
                byte mPocket[] = out.toByteArray();
                ParsePacket(mPocket, len, pkt);
                bytes_left = mQueue.length();
            }// while
        } catch (Exception e) {
            e.printStackTrace();
            SetSourceState(-11);
        }
    }

    /**
     * Stores the target address and credentials that the next Network_Start and login will use; it
     * does not change a connection that is already open.
     */
    public void SetDvrInfo(String tempAdrress, int tempPort, String tempUsername,String tempPassword)
    {
        Address = tempAdrress;
        Port = tempPort;
        Username = tempUsername;
        Password = tempPassword;

    }


    /**
     * Returns the last value passed to SetSourceState; CurStatu lists where each value is set.
     */
    public int GetSourceState()
    {
        return CurStatu;
    }
    /**
     * Each state overwrites the previous one, so a poller can miss a brief value such as 5, which
     * is replaced by 1 as soon as video arrives.
     */
    public void SetSourceState(int tempStatu){
        CurStatu = tempStatu;
    }


    /**
     * Offline path: feeds a fixed local file to the stream parser in 1024-byte reads. Each
     * extracted frame is written to its own numbered .264 file and queued on PlayerCore.mPacket as
     * video whatever its type, with iPTS 25 and Framekind 1. Exceptions are printed and end the
     * run.
     */
    public void test() throws Exception {
        System.gc();
        File h264file = new File("/data/allvideo.dat");
        InputStream h264stream = null;
        int count=0;
        try {
            h264stream = new FileInputStream(h264file);
            ByteBuffer pInBuffer = ByteBuffer.allocate(1024);
            pInBuffer.position(0);
            // Each read fills the same backing array from position 0, and the buffer is fed to the
            // parser from position 0.
            int datalength = h264stream.read(pInBuffer.array(), pInBuffer.position(), 1024);
            while (datalength > 0) {
                pInBuffer.position(0);
                StreamParser.InputData(pInBuffer);
                int ret = 0;
                do {
                    pInBuffer264.position(0);
                    FrameInfor tmpFrameInfor = StreamParser.GetOneFrame(pInBuffer264);
                    ret = tmpFrameInfor.Framesize;
                    if (ret == 0)
                        break;
                    Log.d("GetOneFrame","GetOneFrame length:"+ret);
                    if (tmpFrameInfor.VideoTpye == DH_ENCODE_VIDEO_MPEG4) {
                        PlayerSource.PlayerCore.videotype=1;
                    } else {
                        PlayerSource.PlayerCore.videotype=0;
                    }
                    pInBuffer264.position(0);
                    GetAllFrameindex++;
                    TSourceFrame mFrame = new TSourceFrame();
                    mFrame.iData = new byte[ret];
                    pInBuffer264.get(mFrame.iData, 0, ret);
                    mFrame.iLen = ret;
                    mFrame.iPTS = 25;
                    mFrame.Framekind = 1;
                    // count numbers the output files 0, 1, 2 in frame order, and an existing file
                    // with the same name is overwritten.
                    File file = new File("//data//data//com.AndroidDmss//" + count+ ".264");
                    count++;
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream mFile = new FileOutputStream(file);
                    mFile.write(mFrame.iData,0,ret);
                    mFile.close();

                    PlayerSource.videoFormatWidth = 176 ;
                    PlayerSource.videoFormatHeight = 144 ;
                    PlayerSource.PlayerCore.mPacket.enQueue(mFrame);
                } while (true);
                datalength = h264stream.read(pInBuffer.array(), pInBuffer.position(), 1024);
            }
            h264stream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
