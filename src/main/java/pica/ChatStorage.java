package pica;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 请求数据的编码与响应记录的解析
 */
public final class ChatStorage {
    /** 空文本 */
    public static String emptyText="";
    /** 作者信息 */
    public String author=null;
    /** 评论 */
    public String comment="";
    /** 文本内容 */
    public String text="";
    /** 最后写入头部的时间 */
    private long lastHeaderTime=0;
    /** 是否每次都写入头部 */
    public boolean headerWritten=false;
    /** 名称 */
    public String name="";
    /** 下一个页面请求需要认证（Pica-Auth）；服务器回 480 时置位，收到 pica-session 后清除 */
    public boolean needsAuth=true;
    /** 页面服务器给的会话标识（Pica-Session） */
    public String sessionId=null;

    /**
     * 写入客户端信息头
     * @param out 数据输出流
     * @throws IOException IO异常
     */
    private static void writeHeader(DataOutputStream out) throws IOException {
        // The fixed bytes written after the length field add up to 22: 3 for the byte and short
        // before softwareName, 8 for the four screen shorts, 3 for the font and 255 bytes, and 8
        // for the eight flag bytes.
        String softwareName = "j2meV0.1";
        String imgType = "png";
        String soundType = "amr;midi;wav";
        int clientIdLength = Pica.clientId.getBytes("UTF-8").length;

        // The length covers everything after the length int: each writeUTF string counts as its
        // UTF-8 bytes plus a 2-byte prefix, and the extra 2 inside the 24 is the prefix of
        // clientId. With the three literals here this gives 24 + 10 + 5 + 14 = 53 plus the
        // clientId bytes.
        int headerLength = 24 + (softwareName.getBytes("UTF-8")).length + 2  + (imgType.getBytes("UTF-8")).length+2  + (soundType.getBytes("UTF-8")).length + 2  + (clientIdLength);

        // The leading short and the int itself are not counted in headerLength.
        out.writeShort(1);
        
        // Any field added or removed below must be reflected in headerLength, or the receiver
        // reads past this block.
        out.writeInt(headerLength);
        out.writeByte(1);
        out.writeShort(2);
        out.writeUTF(softwareName);
        out.writeShort(Pica.screenWidth);
        out.writeShort(Pica.screenHeight);
        out.writeShort(Pica.screenWidth-10);
        out.writeShort(Pica.screenHeight-ListView.headerHeight);
        out.writeByte(Pica.fontHeight);
        out.writeByte(Pica.fontHeight);
        out.writeByte(255);
        out.writeUTF(imgType);
        out.writeUTF(soundType);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(1); 
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(1);
        
        out.writeUTF(Pica.clientId);
        
    }

    /**
     * 发送请求，可附带指定分组的表单项
     * @param link 请求标识
     * @param group 表单分组，负数表示不附带表单项
     * @throws IOException IO异常
     */
    public final void requestPage(String link, byte group) throws IOException {
        Vector fields = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteStream);

        // lastHeaderTime starts at 0, so the first call always writes the header, and headerWritten
        // then stays true. After that every later call writes it too, and the 300000 ms (five
        // minute) check only matters while headerWritten is false.
        if (headerWritten || (System.currentTimeMillis() - lastHeaderTime) >= 300000L){
            headerWritten = true;
            lastHeaderTime = System.currentTimeMillis();
            writeHeader(dataOut);
        }

        // This block marker follows the optional header in both branches below.
        dataOut.writeShort(2);

        int contentLength = 0;
        if (group >= 0) {
            fields = new Vector();
            byte fieldCount = 0;
            int fieldsLength = 0;

            // Index 0 of the page is never sent. Only items of type 6 or 7 whose group equals
            // the given group are collected.
            for (int i = 1; i < Pica.contentBrowser.size(); i++) {
                Item2 item;
                if (((item = (Item2) Pica.contentBrowser.getItem(i)).type != 7 &&
                     item.type != 6) || ((FormItem) item).group != group) {
                    continue;
                }
                fields.addElement(item);
                fieldCount++;

                // Per item: key plus 2-byte prefix, the 1 separator byte, value plus 2-byte
                // prefix. This must match the writes in the loop below.
                fieldsLength += (((FormItem) item).key.getBytes("UTF-8")).length +
                                        2 + (((FormItem) item).value.getBytes("UTF-8")).length + 2 + 1;
            }
            int linkLength = link.getBytes("UTF-8").length;

            // The fixed 8 is the flag byte, the int and three bytes, and the 2 is the link
            // prefix. For example, two items with 3-byte keys and 4-byte values, plus a 5-byte
            // link, give 8 + 2*(5+1+6) + 5 + 2 = 39.
            dataOut.writeInt(8 + fieldsLength + (linkLength) + 2);
            // This branch writes 1 here and the no-items branch writes 0.
            dataOut.writeByte(1);
            dataOut.writeUTF(link);
            
            dataOut.writeInt(1000);
            dataOut.writeByte(0);
            dataOut.writeByte(0);
            // The count goes out as a single byte, so 256 or more matching items would wrap.
            dataOut.writeByte(fieldCount);
            
            for (int i = 0; i < fields.size(); i++) {
                if (fields.elementAt(i) instanceof FormItem) {
                    dataOut.writeUTF(((FormItem) fields.elementAt(i)).key);
                    dataOut.writeByte(0);
                    dataOut.writeUTF(((FormItem) fields.elementAt(i)).value);
                }
            }

            
        } else {
            int linkLength = link.getBytes("UTF-8").length;

            contentLength = linkLength;

            // Same layout without items: 8 fixed bytes plus link and its 2-byte prefix.
            dataOut.writeInt(8 + contentLength + 2);

            dataOut.writeByte(0);
            dataOut.writeUTF(link);
            dataOut.writeInt(1000);
            dataOut.writeByte(0);
            dataOut.writeByte(0);
            dataOut.writeByte(0);
            
        }

        // Only the bytes built in this call are posted. Nothing is written to the stream
        // afterwards.
        Pica.worker.sendFile("",byteStream);
    }


    /**
     * 从数据流读取页面记录
     * @param in 数据输入流
     */
    public final void readRecords(DataInputStream in) {
        int bytesRead = 0;
        int progress = 0;

        try {
            while (true) {
                short typeId = in.readShort();
                int size = in.readInt();
                // Every record starts with a 2-byte type and a 4-byte size. The size counts only
                // the body, so these 6 bytes are added separately.
                bytesRead += 6;

                // Each reader must leave the stream exactly size bytes further on. Fields it knows
                // are read, and the rest of the body is skipped, so the next type and size line
                // up.
                switch (typeId) {
                    case 4101:
                        skipShortRecord(in, size);
                        break;
                    case 8192:
                        readImageData(in, size);
                        break;
                    case 4096:
                        skipFixedRecord(in, size);
                        break;
                    case 4097:
                        skipTwoByteRecord(in, size);
                        break;
                    case 4098:
                        skipEightByteRecord(in, size);
                        break;
                    case 4099:
                        skipThreeByteRecord(in, size);
                        break;
                    case 4100:
                        skipFourByteRecord(in, size);
                        break;
                    case 16392:
                        skipSingleRecord(in, size);
                        break;
                    case 16384:
                        readTextField(in, size);
                        break;
                    case 12295:
                        readImageLink(in, size);
                        break;
                    case 16385:
                        readChoice(in, size);
                        break;
                    case 12293:
                        readLink(in, size);
                        break;
                    case 8193:
                        skipImageInfo(in, size);
                        break;
                    case 12288:
                        readTitle(in, size);
                        break;
                    case 12289:
                        readSpacer();
                        break;
                    case 12290:
                        skipTwoBytes(in, size);
                        break;
                    case 12291:
                        skipStringPairFixed(in, size);
                        break;
                    case 12292:
                        readText(in, size);
                        break;
                    case 12294:
                        skipString(in, size);
                        break;
                    case 16387:
                        skipPairRecord(in, size);
                        break;
                    case 16388:
                        skipAnnotatedRecord(in, size);
                        break;
                    case 16389:
                        skipTripleRecord(in, size);
                        break;
                    case 16390:
                        skipTaggedRecord(in, size);
                        break;
                    case 16391:
                        skipStringPairRecord(in, size);
                        break;
                    case 16393:
                        readSubmitButton(in, size);
                        break;
                    case 16386:
                        skipExtendedRecord(in, size);
                        break;
                    case 20480:
                        skipRecordWithStrings(in, size);
                        break;
                    // An unknown type stops parsing at once, without the error item and without
                    // the final refresh.
                    default:
                        Pica.contentBrowser.busy = false;
                        return;
                }
                // Progress is counted from the declared sizes, not from the bytes actually
                // consumed.
                bytesRead += size;

                // Progress is in pixels of screen width; for example, 5000 of 10000 bytes on a
                // 240-wide screen gives 120. A lastContentLength of 0 throws ArithmeticException
                // here and ends in the catch below.
                progress = (bytesRead * Pica.screenWidth) / utils.HttpUtil.lastContentLength;
                Pica.contentBrowser.progress = progress;
                Pica.tabCanvas.repaintIfCurrent(Pica.contentBrowser);

                // Parsing ends only when the declared bytes reach the expected total. A stream
                // that runs out earlier throws EOFException instead.
                if (bytesRead >= utils.HttpUtil.lastContentLength) {
                    Thread.sleep(500L);
                    Pica.contentBrowser.busy = false;
                    Pica.contentBrowser.progress = 0;
                    Pica.tabCanvas.repaintIfCurrent(Pica.contentBrowser);
                    Pica.contentBrowser.refresh();
                    return;
                } else if (Runtime.getRuntime().freeMemory() < 10000L) {
                    // Below 10000 bytes of free memory, a collection is requested before the next
                    // record.
                    System.gc();
                }
            }

        } catch (Exception e) {
            // Any failure, including truncated input, replaces the whole page with a single error
            // link.
            e.printStackTrace();
            Pica.contentBrowser.clear();
            Pica.contentBrowser.busy = false;
            Pica.contentBrowser.addItem(new LinkItem(Pica.messages[210], null, null, (byte) 1));
            Pica.contentBrowser.refresh();
            Pica.tabCanvas.repaintIfCurrent(Pica.contentBrowser);
            return;
        }
    }

    /**
     * 读取标题记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void readTitle(DataInputStream in, int size) throws IOException {
        String title = in.readUTF();
        // The 2 is the writeUTF length prefix. If size is smaller than what was read, nothing is
        // skipped.
        size = size - (2 + (title.getBytes("UTF-8")).length);
        if (size > 0) {
            in.skipBytes(size);
        }
        Pica.contentBrowser.title = title;
    }
    
    /**
     * 跳过固定长度记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipFixedRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readByte();
        in.readByte();
        in.readByte();
        // Byte, three ints and three bytes: 1 + 12 + 3 = 16.
        size = size - 16;
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过两字节记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipTwoByteRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        in.readByte();
        size = size - 2;
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过八字节记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipEightByteRecord(DataInputStream in, int size) throws IOException{
        in.readInt();
        in.readInt();
        size = size - 8;
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过三字节记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipThreeByteRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        in.readByte();
        in.readByte();
        size = size - 3;
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过四字节记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipFourByteRecord(DataInputStream in, int size) throws IOException{
        in.readShort();
        in.readShort();
        size = size - 4;
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过短记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipShortRecord(DataInputStream in, int size) throws IOException{
        in.readShort();
        size = size - 2;
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过单记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipSingleRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        int len = in.readUTF().getBytes("UTF-8").length+2;
        
        // One byte plus the string with its prefix.
        size = size - (1 + len);
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过带字符串的记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipRecordWithStrings(DataInputStream in, int size) throws IOException{
        in.readByte();
        in.readByte();
        int len = in.readUTF().getBytes("UTF-8").length+2;
        len = len+in.readUTF().getBytes("UTF-8").length+2;
        
        // Two single bytes plus two prefixed strings.
        size = size - (2 + len);
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过图片信息记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipImageInfo(DataInputStream in, int size) throws IOException{
        int len = in.readUTF().getBytes("UTF-8").length+2;
        in.readByte();
        in.readByte();
        in.readInt();
        in.readByte();
        len = len+in.readUTF().getBytes("UTF-8").length+2;
        len = len+in.readUTF().getBytes("UTF-8").length+2;
        len = len+in.readUTF().getBytes("UTF-8").length+2;
        
        // The 7 is the two bytes, the int and the byte read between the strings.
        size = size - (7 + len);
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过两字节记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipTwoBytes(DataInputStream in, int size) throws IOException{
        in.readByte();
        in.readByte();
        size = size - 2;
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 读取图片记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void readImageLink(DataInputStream in, int size) throws IOException{
        String caption = in.readUTF();
        int slot = in.readInt();
        short width = in.readShort();
        short height = in.readShort();
        String key = in.readUTF();
        String url = in.readUTF();
        byte agent = in.readByte();
        String advisit = in.readUTF();
        
        int len = caption.getBytes("UTF-8").length+2;
        len += 4;
        len += 2;
        len += 2;
        len += key.getBytes("UTF-8").length+2;
        len += url.getBytes("UTF-8").length+2;
        len += advisit.getBytes("UTF-8").length+2;
        len += 1;
        
        // caption + 4 (slot) + 2 + 2 (width, height) + key + url + advisit, each string with its
        // 2-byte prefix, plus 1 for agent.
        size = size - len;
        if (size > 0){
            in.skipBytes(size);
        }

        // The same agent values map to 22 to 25 here and to 18 to 21 in readLink. readImageData
        // only looks for the types 3 and 22 to 25 made here.
        if (agent == -1) {
            Pica.contentBrowser.addItem(new ImageLink(width, height, slot, url, advisit, (byte) 22));
        } else if (agent == -16) {
            Pica.contentBrowser.addItem(new ImageLink(width, height, slot, url, advisit, (byte) 23));
        } else if (agent == -15) {
            Pica.contentBrowser.addItem(new ImageLink(width, height, slot, url, advisit, (byte) 24));
        } else if (agent == -14) {
            Pica.contentBrowser.addItem(new ImageLink(width, height, slot, url, advisit, (byte) 25));
        } else {
            Pica.contentBrowser.addItem(new ImageLink(width, height, slot, url, advisit, (byte) 3));
        }
        Pica.contentBrowser.refresh();
    }
    
    /**
     * Reads a spacer record (an empty row).
     * @throws IOException IO异常
     */
    private static void readSpacer() throws IOException{
        Pica.contentBrowser.addItem(new LinkItem(null, null, null, (byte) 5));
        Pica.contentBrowser.refresh();
    }
    
    /**
     * 跳过固定字符串记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipStringPairFixed(DataInputStream in, int size) throws IOException{
        int length = in.readUTF().getBytes("UTF-8").length+2;
        length = length+in.readUTF().getBytes("UTF-8").length+2;
        in.readByte();
        in.readByte();
        in.readShort();

        // The 4 is the two bytes and the short after the strings.
        size = size - (4 + length);
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * Reads a text record.
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void readText(DataInputStream in, int size) throws IOException{
        String notice = in.readUTF();
        size = size - (2 + (notice.getBytes("UTF-8")).length);
        if (size > 0) {
            in.skipBytes(size);
        }

        // An empty notice is consumed but adds nothing to the page.
        if (notice.length() == 0) {
            return;
        } else {
            Pica.contentBrowser.addItem(new LinkItem(notice, null, null, (byte) 1));
            Pica.contentBrowser.refresh();
        }
    }
    
    /**
     * 读取图片数据
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void readImageData(DataInputStream in, int size) throws IOException{
        int slot = in.readInt();
        int length = in.readUTF().getBytes("UTF-8").length+2;
        length = length+in.readUTF().getBytes("UTF-8").length+2;
        int imageLength = in.readInt();
        
        // The 8 is the slot int and the length int.
        size = size - (8 + length);
        // A negative length, or one larger than the rest of the record, raises IOException, which
        // readRecords turns into the error page.
        if (imageLength < 0 || imageLength > size) {
            throw new IOException("invalid image length: " + imageLength);
        }
        byte[] imageData = new byte[imageLength];
        for (int i = 0; i < imageLength; i++) {
            imageData[i] = in.readByte();
            size--;
        }
        // The skip runs before decoding, so a bad image still leaves the stream aligned.
        if (size > 0) {
            in.skipBytes(size);
        }

        try {
            Image image = Image.createImage(imageData, 0, imageData.length);
            Item2 item;
            
            // Every image link with a matching slot gets the same Image, so the picture record
            // must come before its data. Data with no matching link is decoded and dropped.
            for (int i = 0; i < Pica.contentBrowser.size(); i++) {
                if (((item = (Item2) Pica.contentBrowser.getItem(i)).type == 3 ||
                        item.type == 22 ||
                        item.type == 23 ||
                        item.type == 25 ||
                        item.type == 24) &&
                        ((ImageLink) item).slot == slot) {
                    ((ImageLink) item).image = image;
                    item.width = image.getWidth();
                    item.height = image.getHeight();
                    
                    Pica.contentBrowser.refresh();
                }
            }
        } catch (Exception e) {
            // A decode failure drops only this image, and parsing of later records continues.
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * 跳过字符串
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipString(DataInputStream in, int size) throws IOException{ 
        int length = in.readUTF().getBytes("UTF-8").length+2;
        
        size = size - length;
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * Reads a link record.
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void readLink(DataInputStream in, int size) throws IOException{
        String text = in.readUTF();
        byte agent = in.readByte();
        String target = in.readUTF();
        String advisit = in.readUTF();
        
        // The 1 is the agent byte between the text and target.
        int length = text.getBytes("UTF-8").length+2;
        length = length+target.getBytes("UTF-8").length+2;
        length = length+advisit.getBytes("UTF-8").length+2;
        length += 1;
        
        
        size = size - length;
        if (size > 0){
            in.skipBytes(size);
        }
        // An empty message is consumed but adds no item.
        if (text.length() == 0) {
            return;
        } else{
            if (agent == -1){
                Pica.contentBrowser.addItem(new LinkItem(text, target, advisit, (byte) 18));
            }
            else if (agent == -16){
                Pica.contentBrowser.addItem(new LinkItem(text, target, advisit, (byte) 19));
            }
            else if (agent == -15){
                Pica.contentBrowser.addItem(new LinkItem(text, target, advisit, (byte) 20));
            }
            else if (agent == -14){
                Pica.contentBrowser.addItem(new LinkItem(text, target, advisit, (byte) 21));
            }
            else{Pica.contentBrowser.addItem(new LinkItem(text, target, advisit, (byte) 2));}
            
            Pica.contentBrowser.refresh();
        }
    }
    
    /**
     * 跳过成对记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipPairRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        String start = in.readUTF();
        String end = in.readUTF();
        
        int startLen = start.getBytes("UTF-8").length+2;
        int endLen = end.getBytes("UTF-8").length+2;
        
        size = size - (1 + startLen +  endLen);
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过注释记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipAnnotatedRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        String start = in.readUTF();
        String end = in.readUTF();
        String annotated = in.readUTF();
        
        int startLen = start.getBytes("UTF-8").length+2;
        int endLen = end.getBytes("UTF-8").length+2;
        int annotatedLen = annotated.getBytes("UTF-8").length+2;
        
        size = size - (1 + startLen +  endLen + annotatedLen);
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过三元记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipTripleRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        String start = in.readUTF();
        String end = in.readUTF();
        String annotated = in.readUTF();
        
        int startLen = start.getBytes("UTF-8").length+2;
        int endLen = end.getBytes("UTF-8").length+2;
        int annotatedLen = annotated.getBytes("UTF-8").length+2;
        
        size = size - (1 + startLen +  endLen + annotatedLen);
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过标记记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipTaggedRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        String start = in.readUTF();
        String end = in.readUTF();
        String annotated = in.readUTF();
        
        int startLen = start.getBytes("UTF-8").length+2;
        int endLen = end.getBytes("UTF-8").length+2;
        int annotatedLen = annotated.getBytes("UTF-8").length+2;
        
        size = size - (1 + startLen +  endLen + annotatedLen);
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * 跳过字符串对记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipStringPairRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        String start = in.readUTF();
        String end = in.readUTF();
        
        int startLen = start.getBytes("UTF-8").length+2;
        int endLen = end.getBytes("UTF-8").length+2;
        
        size = size - (1 + startLen +  endLen);
        if (size > 0){
            in.skipBytes(size);
        }
    }
    
    /**
     * Reads a submit-button record.
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void readSubmitButton(DataInputStream in, int size) throws IOException{
        byte group = in.readByte();
        String label = in.readUTF();
        String link = in.readUTF();
        in.readByte();
        
        int labelLen = label.getBytes("UTF-8").length+2;
        int linkLen = link.getBytes("UTF-8").length+2;
        
        // The 2 is the group byte and the trailing byte.
        size = size - (2 + labelLen +  linkLen);
        if (size > 0){
            in.skipBytes(size);
        }

        FormItem formItem = new FormItem(label, link,group);
        Pica.contentBrowser.addItem(formItem);
        Pica.contentBrowser.refresh();
    }
    
    /**
     * Reads a text-field record.
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void readTextField(DataInputStream in, int size) throws IOException{
        byte group = in.readByte();
        String key = in.readUTF();
        String value = in.readUTF();
        byte inputMode = in.readByte();
        in.readByte();
        int maxLength = in.readInt();
        
        int keyLen = key.getBytes("UTF-8").length+2;
        int valueLen = value.getBytes("UTF-8").length+2;
        int lenLen = 4;
        
        
        // The 3 is the group, inputMode and following byte, and lenLen is the length int.
        size = size - (3 + keyLen + valueLen + lenLen);
        
        if (size > 0){
            in.skipBytes(size);
        }

        FormItem formItem;
        // Only '#' or '*' select TextField.PASSWORD; any other input mode passes 0.
        if (inputMode == '#' || inputMode == '*'){
            formItem = new FormItem("", key, value, maxLength, TextField.PASSWORD, (Pica.screenWidth - ListView.margin - 11) - 2, group, Pica.tabCanvas);
        }
        else{ 
            formItem = new FormItem("", key, value, maxLength, 0, (Pica.screenWidth - ListView.margin - 11) - 2, group, Pica.tabCanvas); 
        }
        
        Pica.contentBrowser.addItem(formItem);
        Pica.contentBrowser.refresh();
    }
    
    /**
     * Reads a choice record.
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void readChoice(DataInputStream in, int size) throws IOException{
        byte group = in.readByte();
        String key = in.readUTF();
        String value = in.readUTF();
        in.readByte();
        in.readByte();
        byte count = in.readByte();
        // A negative quantity throws NegativeArraySizeException, which ends parsing with the error
        // page.
        String[] labels = new String[count];
        String[] values = new String[count];
        
        int keyLen = key.getBytes("UTF-8").length+2;
        int valueLen = value.getBytes("UTF-8").length+2;
        
        
        // The 4 is the group byte, two unnamed bytes and the count byte. Each pair is read label
        // first, then value.
        size = size - (4 + keyLen + valueLen);
        for (int i = 0; i < count; i++){
            labels[i] = in.readUTF();
            values[i] = in.readUTF();
            size = size - (labels[i].getBytes("UTF-8").length+2 + values[i].getBytes("UTF-8").length+2);
        }
        
        if (size > 0){
            in.skipBytes(size);
        }

        // With an empty value and a count of 0, values[0] throws and the page is replaced by the
        // error item.
        if (value.length() == 0) { value = values[0]; }
        // Width is six rows of font height plus 3; with fontHeight 12 that is 90 wide and 17 high.
        FormItem formItem = new FormItem("", key, value, labels, null, values, (Pica.fontHeight + 3)*6, Pica.fontHeight + 5, group, Pica.tabCanvas);
        Pica.contentBrowser.addItem(formItem);
        Pica.contentBrowser.refresh();
    }
    
    /**
     * 跳过扩展记录
     * @param in 数据输入流
     * @param size 数据大小
     * @throws IOException IO异常
     */
    private static void skipExtendedRecord(DataInputStream in, int size) throws IOException{
        in.readByte();
        String text = in.readUTF();
        String md5 = in.readUTF();
        in.readByte();
        in.readByte();
        String encoding = in.readUTF();
        String play = in.readUTF();
        
        
        int textLen = text.getBytes("UTF-8").length+2;
        int md5Len = md5.getBytes("UTF-8").length+2;
        int encodingLen = encoding.getBytes("UTF-8").length+2;
        int playLen = play.getBytes("UTF-8").length+2;
        
        
        // The 3 is the leading byte and the two bytes between md5 and encoding.
        size = size - (3 + textLen + md5Len + encodingLen + playLen);
        if (size > 0){
            in.skipBytes(size);
        }
    }
}
