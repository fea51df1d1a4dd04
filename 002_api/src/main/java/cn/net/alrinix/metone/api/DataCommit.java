/*
 * Sends request frames to a server over a caller-supplied Socket and decodes its fixed-size binary
 * replies. Every method builds the same 12-byte header in front of the caller's payload: a
 * total-length field, a command code unique to that method, and a sequence number from ApiUtil. It
 * then writes the frame, reads a reply of fixed length and takes a status or data field starting
 * at offset 12. The streams are closed in finally, and closing a socket's stream closes the
 * socket, so each Socket serves one call only. Callers must pass a freshly connected socket each
 * time.
 */
package cn.net.alrinix.metone.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Has no fields; all methods are static and share state only through whatever ApiUtil keeps, such
 * as its sequence counter.
 */
public class DataCommit {
    // 查询上行短信
    static public UtilList getMo(byte[] regMsg, Socket sock) {
        // A null socket yields null, the same value returned for an empty result or any failure,
        // so callers cannot tell these cases apart.
        if (sock == null) {
            return null;
        }
        InputStream in = null;
        OutputStream out = null;
        // The frame is the 12-byte header followed by the unchanged payload, so the buffer is
        // sized exactly to hold both.
        byte[] buffer = new byte[regMsg.length + 12];
        int length = 0;
        byte[] temp = new byte[4];
        UtilList ls = null;
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            // The length field counts the whole frame, header included; a 70-byte payload gives
            // 82.
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            // Command code for this request; each method in this class sends a different value
            // here, and the rest of the header is built identically.
            value = 49159;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            // Each request takes the next sequence number from ApiUtil; the reply is not checked
            // against it.
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            // The payload starts at offset 12, right after the three 4-byte header fields, and is
            // copied without change.
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            // Only the first length bytes are written; length equals buffer.length here because
            // the buffer was sized from the same sum.
            ApiUtil.write(out, buffer, 0, length);

            // The reply starts with a 13-byte header whose last byte, index 12, holds the number
            // of records that follow.
            final byte[] count = new byte[13];
            ApiUtil.read(in, count, 0, 13);
            // Java bytes are signed, so the count read here lies between -128 and 127.
            int countIn = count[12];
            // Each record is 21+15+15+255+14 = 320 bytes, followed by 9 trailing bytes; with a
            // count of 2 the body read is 649 bytes.
            byte[] result = new byte[320 * countIn + 9]; // 1个moMessage是320个byte
            // The body is read before the count is checked, so a count of 0 still consumes the 9
            // trailing bytes from the stream.
            ApiUtil.read(in, result, 0, result.length);
            int smsLen = 0;
            // No records gives null rather than an empty UtilList.
            if (countIn <= 0) {
                return null;
            }
            ls = new UtilList();
            // Fields are read back to back with smsLen as cursor; record i starts at 320*i, so the
            // second record starts at 320 and its content field at 320+51 = 371.
            for (int index = 0; index < countIn; index++) {
                MO mo = new MO();
                byte[] smsmobile = new byte[21];
                ApiUtil.getByte(result, smsLen, 21, smsmobile);
                smsLen += 21;
                // Each fixed-width field is turned into text by ApiUtil.byteArrayToString; the
                // field widths here must match the server's record layout exactly or every later
                // field shifts.
                String mobile = ApiUtil.byteArrayToString(smsmobile);
                mo.setMobileNumber(mobile);

                byte[] addserial = new byte[15];
                ApiUtil.getByte(result, smsLen, 15, addserial);
                smsLen += 15;
                String addserialStr = ApiUtil.byteArrayToString(addserial);
                mo.setAddSerial(addserialStr);

                byte[] addserialRev = new byte[15];
                ApiUtil.getByte(result, smsLen, 15, addserialRev);
                smsLen += 15;
                String addserialRevStr = ApiUtil.byteArrayToString(addserialRev);
                mo.setAddSerialRev(addserialRevStr);

                byte[] content = new byte[255];
                ApiUtil.getByte(result, smsLen, 255, content);
                smsLen += 255;
                String contentStr = ApiUtil.byteArrayToString(content);
                mo.setSmsContent(contentStr);

                byte[] schtime = new byte[14];
                ApiUtil.getByte(result, smsLen, 14, schtime);
                smsLen += 14;
                String schtimeStr = ApiUtil.byteArrayToString(schtime);
                mo.setSentTime(schtimeStr);
                ls.add(mo);
            }
            // After the loop smsLen is 320*count, the first trailing byte; a value of 1 there
            // marks that more records remain to be fetched with another call.
            ls.setHaveNext(result[smsLen] == 1);
            return ls;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Closing either stream also closes the socket, so the caller's socket is unusable
            // after this method returns, whatever the outcome.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                // A failure while closing is ignored so it cannot replace the value already
                // returned.
                ;
            }
        }
    }

    /**
     * Returns the parsed balance, -1 for a null socket, and 0 when the reply text is null or
     * anything fails, so a zero balance and a failure look the same.
     */
    static public double sendBalanceQuery(final byte[] regMsg, final Socket sock) {
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        // The buffer holds 30 bytes but only the first 26 are filled from the stream.
        byte[] recBuffer = new byte[30];
        int length = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = 49155;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            ApiUtil.write(out, buffer, 0, length);

            // The reply is read as a fixed 26 bytes; the first 12 are treated as a header and
            // skipped.
            ApiUtil.read(in, recBuffer, 0, 26);
            byte[] balance = new byte[10];
            // The balance is the 10 bytes at offsets 12 through 21, kept as text.
            System.arraycopy(recBuffer, 12, balance, 0, 10);
            String bal = ApiUtil.byteArrayToString(balance);
            // A null string gives 0; text that Double.parseDouble rejects throws and is caught
            // below, also giving 0.
            return (bal == null ? 0 : Double.parseDouble(bal));
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Result is 0 only when the server's status byte is 0; any other status, a null socket or an
     * exception gives -1.
     */
    static public int sendChargeUp(byte[] regMsg, Socket sock) {
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        byte[] recBuffer = new byte[21];
        int length = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            // Command code for this request; the payload layout is the caller's responsibility and
            // is not checked here.
            value = 49156;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            ApiUtil.write(out, buffer, 0, length);
            // The 21-byte reply carries its status in the byte at index 12, right after the
            // 12-byte header.
            ApiUtil.read(in, recBuffer, 0, 21);
            byte result = recBuffer[12];
            return (result == 0 ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    // 获取每条费用
    static public String sendGetEachFee(byte[] regMsg, Socket sock) {
        // Unlike the other methods, a null socket is also reported on standard output before null
        // is returned.
        if (sock == null) {
            System.out.println("socket is null!");
            return null;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        byte[] recBuffer = new byte[25];
        int length = 0;
        byte[] temp = new byte[4];
        // The fee field is 5 bytes wide.
        byte[] eachFee = new byte[5];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = 49163;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            ApiUtil.write(out, buffer, 0, length);
            // The reply is a fixed 25 bytes: the 12-byte header, the 5-byte fee field at offsets
            // 12 through 16, and 8 further bytes that are not used.
            ApiUtil.read(in, recBuffer, 0, 25);

            ApiUtil.getByte(recBuffer, 12, 5, eachFee);
            // The fee is returned as text, unparsed; null means no socket or a failure, though
            // byteArrayToString may also give null.
            return ApiUtil.byteArrayToString(eachFee);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    // 注销
    static public int sendLogout(byte[] regMsg, Socket sock) {
        // Unlike the other status methods, this one returns the server's status byte as it is, so
        // any value from -128 to 127 can come back, and -1 also stands for a null socket or an
        // exception.
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        byte[] recBuffer = new byte[21];
        int length = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = 49164;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            ApiUtil.write(out, buffer, 0, length);
            // Same 21-byte reply layout as the other status requests, status byte at index 12.
            ApiUtil.read(in, recBuffer, 0, 21);
            byte result = recBuffer[12];
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Same frame and reply handling as the other status requests; 0 on a status of 0, else -1.
     */
    static public int sendMOForward(byte[] regMsg, Socket sock) { // 启用上行转发
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        byte[] recBuffer = new byte[21];
        int length = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            // Command code for this request.
            value = 49160;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            ApiUtil.write(out, buffer, 0, length);
            ApiUtil.read(in, recBuffer, 0, 21);
            byte result = recBuffer[12];
            return (result == 0 ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Identical to sendMOForward except for the command code; 0 on success, -1 otherwise.
     */
    static public int sendMOForwardCancel(byte[] regMsg, Socket sock) { // 停止上行转发
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        byte[] recBuffer = new byte[21];
        int length = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            // Command code for this request.
            value = 49162;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            ApiUtil.write(out, buffer, 0, length);
            ApiUtil.read(in, recBuffer, 0, 21);
            byte result = recBuffer[12];
            return (result == 0 ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Another status request sharing the same frame build and 21-byte reply; only the command code
     * differs.
     */
    static public int sendMOForwardEx(byte[] regMsg, Socket sock) {
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        byte[] recBuffer = new byte[21];
        int length = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            // Command code for this request.
            value = 49161;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            ApiUtil.write(out, buffer, 0, length);
            ApiUtil.read(in, recBuffer, 0, 21);
            byte result = recBuffer[12];
            return (result == 0 ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    // 注册实体信息
    static public int sendRegEntityMsg(byte[] regMsg, Socket sock) {
        // The payload must be exactly 325 bytes; any other length returns -1 before the socket is
        // touched and nothing is sent.
        int length = 0;
        if (regMsg.length == 325) {
            length = 325;
        } else {
            return -1;
        }
        // The length check comes first, so a wrong-sized payload returns -1 even if the socket is
        // also null.
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        byte[] recBuffer = new byte[21];
        // length1 is the write cursor into the frame; length holds the fixed payload size checked
        // above.
        int length1 = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length1, 4, temp);
            length1 += 4;
            // Command code for this request.
            value = 49154;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length1, 4, temp);
            length1 += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length1, 4, temp);
            length1 += 4;
            ApiUtil.copyByte(buffer, length1, regMsg.length, regMsg);
            // Adding the fixed length is the same as adding regMsg.length, because the check above
            // allows only 325; the frame written is 337 bytes.
            length1 += length;
            ApiUtil.write(out, buffer, 0, length1);
            ApiUtil.read(in, recBuffer, 0, 21);
            byte result = recBuffer[12];
            return (result == 0 ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    // 注册扩展信息
    static public int sendRegExMsg(byte[] regMsg, Socket sock) {
        // Accepts only a 70-byte payload; anything else returns -1 without sending.
        int length = 0;
        if (regMsg.length == 70) {
            length = 70;
        } else {
            return -1;
        }
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        // The frame is sized from the checked length, 70 + 12 = 82 bytes.
        byte[] buffer = new byte[length + 12];
        byte[] recBuffer = new byte[21];
        int length1 = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length1, 4, temp);
            length1 += 4;
            // Command code for this request.
            value = 49165;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length1, 4, temp);
            length1 += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length1, 4, temp);
            length1 += 4;
            ApiUtil.copyByte(buffer, length1, regMsg.length, regMsg);
            // Cursor ends at 82, the full frame, because the check above allows only a 70-byte
            // payload.
            length1 += length;
            ApiUtil.write(out, buffer, 0, length1);
            ApiUtil.read(in, recBuffer, 0, 21);
            byte result = recBuffer[12];
            return (result == 0 ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Same frame and 21-byte status reply as sendSMS; only the command code differs.
     */
    static public int sendSCHSMS(byte[] regMsg, Socket sock) {
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        byte[] recBuffer = new byte[21];
        int length = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            // Command code for this request.
            value = 49158;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            ApiUtil.write(out, buffer, 0, length);
            ApiUtil.read(in, recBuffer, 0, 21);
            byte result = recBuffer[12];
            return (result == 0 ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Sends the caller's payload unchanged after the header; no size check is made, so the payload
     * layout is up to the caller.
     */
    static public int sendSMS(byte[] regMsg, Socket sock) {
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[regMsg.length + 12];
        byte[] recBuffer = new byte[21];
        int length = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            // Command code for this request.
            value = 49157;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length, 4, temp);
            length += 4;
            ApiUtil.copyByte(buffer, length, regMsg.length, regMsg);
            length += regMsg.length;
            ApiUtil.write(out, buffer, 0, length);
            ApiUtil.read(in, recBuffer, 0, 21);
            // Any status byte other than 0 collapses to -1, so the server's specific code is lost.
            byte result = recBuffer[12];
            return (result == 0 ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    // 修改序列号、密码
    static public int sendSrlPwdUpdMsg(byte[] regMsg, Socket sock) {
        // Accepts only a 74-byte payload; other sizes return -1 without touching the socket.
        int length = 0;
        if (regMsg.length == 74) {
            length = 74;
        } else {
            return -1;
        }
        if (sock == null) {
            return -1;
        }
        InputStream in = null;
        OutputStream out = null;
        // Frame size is 74 + 12 = 86 bytes.
        byte[] buffer = new byte[length + 12];
        byte[] recBuffer = new byte[21];
        int length1 = 0;
        byte[] temp = new byte[4];
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();
            long value = regMsg.length + 12;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length1, 4, temp);
            length1 += 4;
            // Command code for this request.
            value = 49166;
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length1, 4, temp);
            length1 += 4;
            value = ApiUtil.getSequenceNum();
            ApiUtil.getByteFromUnsignedInt4(temp, value);
            ApiUtil.copyByte(buffer, length1, 4, temp);
            length1 += 4;
            ApiUtil.copyByte(buffer, length1, regMsg.length, regMsg);
            // The cursor ends at 86, so the whole frame is written.
            length1 += length;
            ApiUtil.write(out, buffer, 0, length1);
            ApiUtil.read(in, recBuffer, 0, 21);
            // Status byte at index 12 of the 21-byte reply; 0 maps to 0, anything else to -1.
            byte result = recBuffer[12];
            return (result == 0 ? 0 : -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
    }

}
