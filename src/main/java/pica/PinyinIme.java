/*
 * Implements a keypad pinyin input method. Digit keys 2-9 narrow a run of pinyinTable rows whose
 * digit codes begin with the typed digits, and the arrow keys pick one pinyin from that run. A
 * second mode then pages through the characters array, starting at that pinyin's first character.
 * handleKey routes each key to appendKey, backspace, confirm, moveLeft, moveRight or
 * switchToChars, which all share rangeStart, rangeEnd, rangeStack, candidateIndex, pageStart and
 * charIndex, and paint draws that shared state. setOwner must be called before confirm commits a
 * character or backspace empties the input, since both write to owner.
 */
package pica;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PinyinIme {

    /**
     * Entry k is the pinyinTable row where codes for digit k+2 begin, and entry k+1 is where they
     * end, so appendKey reads indexes digit-2 and digit-1; digit 3 gives rows 55 up to 88. Within
     * each key group, rows are ordered by their code column compared as strings, so all codes that
     * share a prefix sit next to each other.
     */
    private int syllableStarts[]={0,55,88,126,183,230,310,329,403};
    
    //syllableStarts记录数字键2-9对应的拼音在pinyinTable中的起始位置
    //初始范围常量
    private int rangeStart = 0;
    /**
     * rangeEnd is the exclusive end of the current match. rangeStart starts as the first matching
     * row, but the arrow keys also move it as the first of the four pinyin shown. The true start
     * of each match is kept in rangeStack, one row per typed digit.
     */
    private int rangeEnd = 403;
    
    //pageStart决定候选汉字显示的开始索引
    private int pageStart = 0;
    
    /**
     * Receives the committed character; its forwardKeys flag is cleared when a character is
     * confirmed or when the input becomes empty.
     */
    private TextInputCanvas owner;                                //输入法组件的拥有者
    
    //拼音和字码表
    //第3列各指向对应拼音的第一个汉字
    private final String pinyinTable[][] = {
            {"a","2","0"},{"ba","22","73"},{"ca","22","403"},{"bai","224","99"},{"cai","224","406"},
            {"ban","226","111"},{"bao","226","146"},{"can","226","417"},{"cao","226","436"},
            {"bang","2264","132"},{"cang","2264","430"},{"ce","23","445"},{"bei","234","171"},
            {"ben","236","199"},{"cen","236","451"},{"beng","2364","208"},{"ceng","2364","454"},
            {"ai","24","7"},{"bi","24","217"},{"ci","24","762"},{"cha","242","458"},
            {"chai","2424","483"},{"bian","2426","272"},{"biao","2426","298"},{"chan","2426","491"},
            {"chao","2426","544"},{"chang","24264","517"},{"bie","243","314"},{"che","243","558"},
            {"chen","2436","566"},{"cheng","24364","587"},{"chi","244","615"},{"bin","246","319"},
            {"bing","2464","335"},{"chong","24664","654"},{"chou","2468","666"},{"chu","248","683"},
            {"chuai","24824","712"},{"chuan","24826","718"},{"chuang","248264","731"},{"chui","2484","738"},
            {"chun","2486","746"},{"chuo","2486","756"},{"an","26","29"},{"ao","26","50"},
            {"bo","26","347"},{"ang","264","47"},{"cong","2664","781"},{"cou","268","793"},
            {"bu","28","384"},{"cu","28","797"},{"cuan","2826","809"},{"cui","284","817"},
            {"cun","286","832"},{"cuo","286","837"},{"e","3","1192"},{"da","32","852"},
            {"fa","32","1244"},{"dai","324","869"},{"dan","326","890"},{"dao","326","929"},
            {"fan","326","1254"},{"dang","3264","917"},{"fang","3264","1278"},{"de","33","946"},
            {"fei","334","1295"},{"fen","336","1324"},{"deng","3364","951"},{"feng","3364","1345"},
            {"di","34","964"},{"ei","34","1224"},{"dian","3426","1004"},{"diao","3426","1030"},
            {"die","343","1043"},{"ding","3464","1061"},{"diu","348","1080"},{"en","36","1225"},
            {"fo","36","1366"},{"dong","3664","1082"},{"dou","368","1101"},{"fou","368","1367"},
            {"er","37","1230"},{"du","38","1113"},{"fu","38","1369"},{"duan","3826","1137"},
            {"dui","384","1146"},{"dun","386","1154"},{"duo","386","1170"},{"ga","42","1452"},
            {"ha","42","1763"},{"gai","424","1464"},{"hai","424","1766"},{"hao","426","1818"},
            {"gao","426","1512"},{"gan","426","1475"},{"han","426","1779"},{"gang","4264","1499"},
            {"hang","4264","1809"},{"ge","43","1531"},{"he","43","1839"},{"gei","434","1565"},
            {"hei","434","1869"},{"gen","436","1566"},{"hen","436","1872"},{"geng","4364","1572"},
            {"heng","4364","1876"},{"gong","4664","1584"},{"hong","4664","1884"},{"gou","468","1603"},
            {"hou","468","1901"},{"gu","48","1624"},{"hu","48","1916"},{"gua","482","1666"},
            {"hua","482","1960"},{"guai","4824","1678"},{"huai","4824","1973"},{"guan","4826","1682"},
            {"huan","4826","1979"},{"guang","48264","1701"},{"huang","48264","2008"},{"gui","484","1708"},
            {"hui","484","2033"},{"gun","486","1738"},{"guo","486","1745"},{"hun","486","2074"},
            {"huo","486","2085"},{"ka","52","2658"},{"la","52","2862"},{"lai","524","2874"},
            {"kai","524","2664"},{"kan","526","2677"},{"kao","526","2701"},{"lan","526","2886"},
            {"lao","526","2922"},{"kang","5264","2691"},{"lang","5264","2908"},{"ke","53","2709"},
            {"le","53","2940"},{"lei","534","2948"},{"ken","536","2744"},{"keng","5364","2750"},
            {"leng","5364","2967"},{"li","54","2972"},{"ji","54","2106"},{"jia","542","2211"},
            {"lia","542","3051"},{"jian","5426","2257"},{"liao","5426","3096"},{"jiao","5426","2349"},
            {"lian","5426","3052"},{"jiang","54264","2326"},{"liang","54264","3078"},{"jie","543","2396"},
            {"lie","543","3117"},{"jin","546","2438"},{"lin","546","3130"},{"jing","5464","2472"},
            {"ling","5464","3154"},{"jiong","54664","2512"},{"jiu","548","2517"},{"liu","548","3183"},
            {"kong","5664","2753"},{"long","5664","3206"},{"kou","568","2760"},{"lou","568","3223"},
            {"ju","58","2543"},{"ku","58","2769"},{"lu","58","3238"},{"lv","58","3330"},
            {"kua","582","2781"},{"kuai","5824","2787"},{"juan","5826","2596"},{"kuan","5826","2798"},
            {"luan","5826","3280"},{"kuang","58264","2801"},{"jue","583","2611"},{"lue","583","3291"},
            {"kui","584","2817"},{"jun","586","2641"},{"kun","586","2845"},{"kuo","586","2856"},
            {"lun","586","3294"},{"luo","586","3302"},{"m","6","3351"},{"n","6","3645"},
            {"o","6","3817"},{"ma","62","3352"},{"na","62","3647"},{"mai","624","3367"},
            {"nai","624","3659"},{"nan","626","3669"},{"man","626","3376"},{"mao","626","3404"},
            {"nao","626","3684"},{"mang","6264","3394"},{"nang","6264","3679"},{"me","63","3430"},
            {"ne","63","3697"},{"mei","634","3432"},{"nei","634","3701"},{"men","636","3459"},
            {"nen","636","3704"},{"meng","6364","3466"},{"neng","6364","3706"},{"ni","64","3709"},
            {"mi","64","3486"},{"ng","64","3707"},{"mian","6426","3515"},{"miao","6426","3530"},
            {"nian","6426","3732"},{"niao","6426","3748"},{"niang","64264","3746"},{"mie","643","3546"},
            {"nie","643","3754"},{"min","646","3552"},{"nin","646","3768"},{"ming","6464","3568"},
            {"ning","6464","3770"},{"miu","648","3580"},{"niu","648","3781"},{"mo","66","3582"},
            {"nong","6664","3789"},{"mou","668","3615"},{"mu","68","3623"},{"nu","68","3795"},
            {"nv","68","3813"},{"ou","68","3820"},{"nuan","6826","3802"},{"nue","683","3803"},
            {"nuo","686","3805"},{"pa","72","3831"},{"sa","72","4513"},{"pai","724","3843"},
            {"sai","724","4521"},{"pan","726","3852"},{"pao","726","3878"},{"ran","726","4411"},
            {"rao","726","4425"},{"san","726","4526"},{"sao","726","4540"},{"pang","7264","3867"},
            {"rang","7264","4418"},{"sang","7264","4534"},{"re","73","4431"},{"se","73","4551"},
            {"pei","734","3890"},{"pen","736","3905"},{"ren","736","4434"},{"sen","736","4558"},
            {"peng","7364","3908"},{"reng","7364","4451"},{"seng","7364","4559"},{"pi","74","3926"},
            {"qi","74","4075"},{"ri","74","4453"},{"si","74","4876"},{"qia","742","4147"},
            {"sha","742","4560"},{"shai","7424","4579"},{"pian","7426","3973"},{"piao","7426","3986"},
            {"qian","7426","4154"},{"qiao","7426","4219"},{"shan","7426","4582"},{"shao","7426","4631"},
            {"qiang","74264","4199"},{"shang","74264","4618"},{"pie","743","3999"},{"qie","743","4246"},
            {"she","743","4650"},{"shei","7434","4669"},{"shen","7436","4670"},{"sheng","74364","4699"},
            {"shi","744","4715"},{"pin","746","4004"},{"qin","746","4261"},{"ping","7464","4015"},
            {"qing","7464","4284"},{"qiong","74664","4308"},{"shou","7468","4780"},{"qiu","748","4317"},
            {"shu","748","4793"},{"shua","7482","4841"},{"shuai","74824","4844"},{"shuan","74826","4850"},
            {"shuang","748264","4854"},{"shui","7484","4859"},{"shun","7486","4863"},{"shuo","7486","4867"},
            {"po","76","4028"},{"rong","7664","4454"},{"song","7664","4909"},{"pou","768","4047"},
            {"rou","768","4470"},{"sou","768","4925"},{"pu","78","4050"},{"qu","78","4340"},
            {"ru","78","4476"},{"su","78","4939"},{"quan","7826","4375"},{"ruan","7826","4496"},
            {"suan","7826","4960"},{"que","783","4396"},{"rui","784","4499"},{"sui","784","4964"},
            {"qun","786","4407"},{"run","786","4507"},{"ruo","786","4509"},{"sun","786","4982"},
            {"suo","786","4990"},{"ta","82","5006"},{"tai","824","5025"},{"tan","826","5043"},
            {"tao","826","5096"},{"tang","8264","5070"},{"te","83","5113"},{"teng","8364","5118"},
            {"ti","84","5123"},{"tian","8426","5147"},{"tiao","8426","5161"},{"tie","843","5177"},
            {"ting","8464","5182"},{"tong","8664","5200"},{"tou","868","5225"},{"tu","88","5231"},
            {"tuan","8826","5247"},{"tui","884","5252"},{"tun","886","5260"},{"tuo","886","5269"},
            {"wa","92","5294"},{"ya","92","5920"},{"za","92","6518"},{"wai","924","5305"},
            {"zai","924","6525"},{"yao","926","6041"},{"yan","926","5950"},{"wan","926","5308"},
            {"zao","926","6554"},{"zan","926","6535"},{"wang","9264","5336"},{"yang","9264","6016"},
            {"zang","9264","6546"},{"ye","93","6074"},{"ze","93","6570"},{"wei","934","5351"},
            {"zei","934","6584"},{"zen","936","6585"},{"wen","936","5412"},{"weng","9364","5427"},
            {"zeng","9364","6587"},{"xi","94","5505"},{"yi","94","6098"},{"zi","94","6992"},
            {"xia","942","5579"},{"zha","942","6595"},{"zhai","9424","6619"},{"xian","9426","5602"},
            {"xiao","9426","5679"},{"zhan","9426","6628"},{"zhao","9426","6673"},{"xiang","94264","5649"},
            {"zhang","94264","6649"},{"xie","943","5709"},{"zhe","943","6690"},{"zhen","9436","6710"},
            {"zheng","94364","6743"},{"zhi","944","6765"},{"xin","946","5748"},{"yin","946","6205"},
            {"xing","9464","5764"},{"ying","9464","6240"},{"xiong","94664","5787"},{"zhong","94664","6843"},
            {"zhou","9468","6860"},{"xiu","948","5795"},{"zhu","948","6884"},{"zhua","9482","6932"},
            {"zhuai","94824","6934"},{"zhuan","94826","6936"},{"zhuang","948264","6946"},{"zhui","9484","6957"},
            {"zhun","9486","6967"},{"zhuo","9486","6971"},{"wo","96","5432"},{"yo","96","6279"},
            {"yong","9664","6281"},{"zong","9664","7031"},{"you","968","6306"},{"zou","968","7042"},
            {"wu","98","5449"},{"xu","98","5814"},{"yu","98","6349"},{"zu","98","7051"},
            {"xuan","9826","5849"},{"yuan","9826","6442"},{"zuan","9826","7062"},{"xue","983","5876"},
            {"yue","983","6477"},{"zui","984","7068"},{"zuo","986","7080"},{"yun","986","6494"},
            {"xun","986","5888"},{"zun","986","7075"}
        };
    
    //汉字表
    private char[] characters = new char[7100];
    
    //起始值范围的储存表
    private int[][] rangeStack=new int[6][2];
    
    //输入的字符串
    private String input = "";
    
    //输出字符串的x，y坐标
    private int textX = 20, textY = 50;
    
    //字体
    private Font font;
    
    //候选值的列表用，文字用到的索引
    private int candidateIndex = 0, charIndex = 0;
    
    //是否是候选模式
    private boolean candidateMode = true;
    
    /**
     * Drawn at textX,textY at the start of every paint call, even while no digits are typed;
     * nothing in this class appends to it.
     */
    public StringBuffer output = new StringBuffer();
    
    //构造函数，初始化字体
    public PinyinIme() {
        this.font= Font.getDefaultFont();
        //读取汉字表（data.mdb)
        try {
            InputStream is=this.getClass().getResourceAsStream("/data.mdb");    //读入流
            InputStream bis;                                                    //包装流
            bis=new com.tinyline.util.a(is);                                    //建立包装流
            bis.skip(11);                                                       //跳过前11个字节
            // Each character is two bytes, low byte first: bytes 0x34 then 0x12 give
            // 0x34|(0x12<<8)=0x1234. Only 7099 of the 7100 slots are filled, which is why
            // moveRight and paint stop at index 7098.
            for (int i=0;i<7099;i++) {
                //读入（低字节在前）
                characters[i]=(char) ((bis.read()&255)|(bis.read()<<8&0xff00));
            }
            bis.close();
            }
        catch (IOException e) {
            // After a read failure the characters not yet read keep their default zero value, and
            // construction still completes.
            e.printStackTrace();
        }
    }
    
    //处理按键行为
    public final void handleKey(int keyCode) {
        //如果是数字键0-9
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            //加入输入值
            appendKey(keyCode - Canvas.KEY_NUM0);
            //改变候选值的位置
            candidateIndex = rangeStart;
            //改变显示范围
            syncPage();
        }

        // MIDP digit key codes are positive (KEY_NUM0 is 48), so they never reach these negative
        // cases. Keys 0 and 1 are ignored by appendKey, but the block above still resets
        // candidateIndex and the character page.
        switch (keyCode) {
        case -8:
        case -7:			//退格
            backspace();
            return;
			
        case -5:			//确认或切换到字模式
            confirm();
			break;

        case -4:			//向右移
        	moveRight();
            return;

        case -3:			//向左移
        	moveLeft();
            return;

        case -2:			//切换到字模式
        	switchToChars();
            return;
        }
    }

    /**
     * In character mode, commits characters[charIndex] and returns to an empty input over the full
     * 0..403 range. In pinyin mode it only switches to character mode, so choosing a character
     * takes two presses of -5.
     */
    private void confirm() {
    	if(!candidateMode){
	    	owner.insertChar(characters[charIndex]);
	    	owner.forwardKeys=false;
	    	candidateMode=true;
	        // rangeStack is not cleared here; the next first digit overwrites its row 0 before any
	        // other row is read.
	        rangeStart = 0;
	        rangeEnd = 403;
	        input="";
    	}else
        switchToChars();
	}

	//退格
    private void backspace() {
    
        // In character mode, backspace only returns to pinyin selection; the typed digits stay.
        if(!candidateMode){
        	candidateMode = true;
        	return;
        }
        if (input.length() >= 1) {
            // Restoring from rangeStack[len-1] undoes both the narrowing and any window scrolling:
            // going from "94" back to "9" brings back row 0's saved 329..403.
            input = input.substring(0, input.length() - 1);
            //如果输入的字符串不为空
            if (input.length() >= 1) {
                //恢复上一次的范围
                rangeStart = rangeStack[input.length() - 1][0];
                //改变候选列表的起点
                rangeEnd = rangeStack[input.length() - 1][1];
                //改变候选列表的终点
                candidateIndex = rangeStart;
                //改变候选列表的指针位置
                syncPage();			//改变显示
            } else {
                //输入为空，执行初始化
                rangeStart = 0;
                //起点
                rangeEnd = 403;
                //终点
                owner.forwardKeys=false;
            }
        }
        // Runs even when input was already empty. After the last digit is erased it leaves
        // candidateIndex 0 with rangeStart 0.
        candidateIndex = rangeStart;
    }

	//向左移
    private void moveLeft() {
        // The left limit is the saved match start in rangeStack, not rangeStart, because
        // rangeStart is the scrolling window start. input must hold at least one digit here, since
        // the index used is input.length()-1.
        if (candidateMode) {
            //如果是候选模式
            if (candidateIndex == rangeStack[input.length() - 1][0]) {
                //如果候选列表指针在起始值，则返回
                return;
            }
            //否则候选值指针往左移
            candidateIndex--;
            // When the selection falls before the four-item window, the window steps back four
            // rows, clamped at 0. Window 333 with selection 332 gives rangeStart 329.
            if (candidateIndex < rangeStart) {
                //如果候选列表的指针超出了起点，则把起点左移4
            	rangeStart = rangeStart >= 4 ? rangeStart - 4 : 0;
            }
            // Moving the selection also jumps the character row to the new pinyin's first
            // character.
            syncPage();
        } else {
            //如果是字模式
            if (charIndex == 0) {
                //如果现在位于首字的位置，则返回
                return;
            }
            charIndex--;
            // The six-character page steps back by six, clamped at 0. pageStart 12 with charIndex
            // 11 gives pageStart 6, showing characters 6..11.
            if (charIndex < pageStart) {
                //如果字的指针超出了起点，则把起点左移6
            	pageStart = pageStart >= 6 ? pageStart - 6 : 0;
            }
        }
    }

    //向右移
    private void moveRight() {
        if (candidateMode) {
            //如果是候选模式
            if (candidateIndex == rangeEnd - 1) {
                //如果在候选列表结束位置，则返回
                return;
            }
            candidateIndex++;
            // Four pinyin fit in the window, so reaching a fifth makes the selection the new first
            // item. Window 329 with selection 333 gives 333-329=4, so rangeStart becomes 333.
            if (candidateIndex - rangeStart >= 4) {
                //如果指针超出了候选列表范围，则把起点移到指针位置
                rangeStart = candidateIndex;
            }
            syncPage();
        } else {
            if (charIndex == 7098) {
                //如果现在位于最后一个字，则返回
                return;
            }
            charIndex++;
            // The same rule applies to the six-character row: pageStart 0 with charIndex 6 gives
            // pageStart 6.
            if (charIndex - pageStart >= 6) {
                //如果指针超出了显示范围，则把起点移到指针位置
            	pageStart = charIndex;
            }
        }
    }

	//切换到字模式
    private void switchToChars() {
        // Entering character mode always starts at the selected pinyin's first character, dropping
        // any earlier character position.
        candidateMode = false;
        syncPage();
    }

	//加入输入值
    private void appendKey(int digit) {
        //只有2-9键对应拼音
        if (digit < 2) {
            // Keys 0 and 1 carry no letters, so input and the ranges stay unchanged.
            return;
        }
		//如果字符串没有元素
        if (input.length() == 0) {
            //加入
            input = input + String.valueOf(digit);
            //起点变为该数字键对应拼音的起点
            rangeStart = syllableStarts[digit - 2];
            //终点变为下一个数字键对应拼音的起点
            rangeEnd = syllableStarts[digit - 1];
            //把这一段数据存入数
            rangeStack[0][0] = rangeStart;
            // Row 0 of rangeStack keeps this one-digit range, so backspace and the next digit's
            // scan can go back to it.
            rangeStack[0][1] = rangeEnd;
        } 
        else {
			//加入
            input = input + String.valueOf(digit);
            // Becomes true at the first row whose code starts with the new input.
            boolean hasPinyinNum = false;

            // The scan starts at the saved start of the previous prefix's match rather than
            // rangeStart, which the arrow keys may have moved. rangeEnd is still that match's
            // exclusive end. Rows outside it cannot match the longer input, because they already
            // differ in an earlier digit.
            for (int i = rangeStack[input.length() - 2][0]; i < rangeEnd; i++) {
                String codePrefix = pinyinTable[i][1];
                // Codes longer than the input are cut to its length, so a row matches when its
                // code begins with the typed digits. Shorter codes stay whole and compare lower:
                // "94" against "942" is negative, so the scan moves on.
                if (pinyinTable[i][1].length() > input.length()) {
                    codePrefix = pinyinTable[i][1].substring(0, input.length());
                }

                // Because of the sort order, matches form one run: the first equal row starts it
                // and the first greater row ends it. After 9, typing 4 starts at xi (94) and stops
                // at wo (96), so the match covers every code from xi through zhuo.
                if (codePrefix.compareTo(input) == 0) {
                    if (!hasPinyinNum) {
                        rangeStart = i;
                        hasPinyinNum = true;
                    }
                }
                else if (codePrefix.compareTo(input) > 0) {
                    // A greater code before any match means no row can match, so the loop stops
                    // and rangeEnd is left alone. If the matches run to the old rangeEnd, it is
                    // kept as the end.
                    if (hasPinyinNum == true) {
                        rangeEnd = i;
                    }
                    break;
                }
            }

            // A digit that matches nothing is dropped and the ranges stay as they were: after 9,
            // typing 9 again finds no code beginning 99.
            if (!hasPinyinNum) {
                input = input.substring(0, input.length() - 1);
                return;
            }

            // rangeStack has six rows and the longest code in pinyinTable has six digits, so a
            // seventh digit never matches and never reaches this write.
            rangeStack[input.length() - 1][0] = rangeStart;
            rangeStack[input.length() - 1][1] = rangeEnd;

        }
    }

    //绘图
    public final void paint(Graphics g, int top) {
    	g.setFont(font);
    	// Strings are anchored BOTTOM|LEFT, so each y value passed below is the bottom of its text
    	// line.
    	g.drawString(output.toString(),textX,textY,g.BOTTOM|g.LEFT);
    	//字符串长度为0就什么也不画
        if (input.length() == 0) {
            return;
        }

		//填充白色区域
        g.setColor(255, 255, 255);
        // The box is two font lines tall from top: pinyin go on the first line, characters on the
        // second.
        g.fillRect(0, top, Pica.screenWidth, font.getHeight()*2);

		//画轮廓线
        g.setColor(0, 0, 0);
        g.drawRect(0, top, Pica.screenWidth-1, font.getHeight()*2);
        g.drawLine(10, top+font.getHeight(),Pica.screenWidth-11,top+font.getHeight());

		//画阴影
        g.setColor(100, 100, 100);
        // The grey lines one pixel below and right of the box form its shadow.
        g.drawLine(1, top+font.getHeight()*2+1, Pica.screenWidth, top+font.getHeight()*2+1);
        g.drawLine(Pica.screenWidth, top+1, Pica.screenWidth, top+font.getHeight()*2);

        // count starts at 1 and is incremented after each drawn item, so a limit of n allows
        // exactly n items.
        int x = textX, y = top+font.getHeight(), count = 1;
        if (candidateMode) {		//候选模式
            // Draws from the window start rangeStart, stopping after four items or at rangeEnd,
            // with a 10-pixel gap after each item and grey behind the selected one.
            for (int i = rangeStart; i < rangeEnd; i++) {
                int w = font.stringWidth(pinyinTable[i][0]);

				//选中候选项就画灰色
                if (i == candidateIndex) {
                    g.setColor(200, 200, 200);
                    g.fillRect(x, y-font.getHeight(), w, font.getHeight());
                }

				//分别画4个候选项
                g.setColor(0, 0, 255);
                g.drawString(pinyinTable[i][0], x, y, g.BOTTOM|g.LEFT);
                x = x+w+10;

                if ((++count) > 4) {
                    break;
                }
            }
        } else {				//不是候选模式就画现在执行的哪一项
            // In character mode only the chosen pinyin is shown, without a highlight.
            g.setColor(0, 0, 255);
            g.drawString(pinyinTable[candidateIndex][0], x, y, g.BOTTOM|g.LEFT);
        }
        
        //画6个候选字
        y+=font.getHeight();
        x = textX;
        count = 1;
        // Draws six characters from pageStart, stopping early at index 7098. The grey highlight on
        // charIndex appears only in character mode.
        for (int i=pageStart;i<7099;i++) {
        	int w = font.charWidth(characters[i]);
        	//选中当前索引就画灰色
        	if (!candidateMode&&i==charIndex) {
        		g.setColor(200, 200, 200);
                g.fillRect(x, y-font.getHeight(), w, font.getHeight());
			}
        	//字用蓝色画
        	g.setColor(0, 0, 255);
        	g.drawChar(characters[i],x,y,g.BOTTOM|g.LEFT);
        	x=x+font.charWidth(characters[i])+10;
        	
        	//全画完了就退出循环
        	if ((++count) > 6) {
        		break;
        	}
        }
    }

    //改变显示范围：跳到当前拼音的第一个汉字
    private void syncPage() {
        // Column 2 of the selected row holds the index in characters of that pinyin's first
        // character. candidateIndex 1 (ba) gives pageStart and charIndex 73.
        pageStart=Integer.parseInt(pinyinTable[candidateIndex][2]);
        charIndex=pageStart;
        }

    //设置'父节点'
    public final void setOwner(TextInputCanvas owner) {
    	// confirm and an emptying backspace both write to owner, so this must be set before either
    	// runs.
    	this.owner = owner;
    	
    }
}
