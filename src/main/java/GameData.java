/**
 * Holds two fixed integer tables, each with a list of names of the same length: skillStats has 32
 * rows of 15 ints beside the 32 strings in moveNames, and levelStats has 4 rows of 25 ints beside
 * the 4 strings in personNames. Static blocks fill the rows once, when the class is initialized.
 * Any entry a block does not assign stays at Java's default of 0. The fields are static, non-final
 * and package-private, so classes in the same package read and can overwrite the same shared
 * arrays by indexing them directly.
 */
public final class GameData {
    /**
     * Only the outer array of 32 slots is created here, and each slot stays null until the static
     * block below assigns it a 15-int row. Field initializers and static blocks run in source
     * order, so this declaration must stay above that block.
     */
    static int[][] skillStats = new int[32][];
    /**
     * The 32 names match the 32 rows of skillStats in count, so an index from 0 to 31 is in range
     * for both. Two names occur twice, at indexes 7 and 31 and at indexes 9 and 30, while those
     * rows hold different numbers, so a name does not pick out a single row.
     */
    static String[] moveNames= {"哼哼哈嘿","风生水起","仁者无敌","龙拳","东风破",
    								"菊花残","奔雷咒","冥气意念","地脉灵火","邪王黑莲",
    								"黑龙波","神威天光","五月雨斩","神气流转","续命之魂",
    								"梅雨圆杀","伞影乱舞","神护之阵","乾坤棍法","横扫千军",
    								"护驾护驾","苍龙逐日","横扫六和","啸天一击","疾风乱",
    								"水爆","雨杀","落雷","血咒","天光雷",
    								"邪王黑莲","冥气意念"};
    
    
    static{
    	// Each row is a fresh int[15] whose unset columns read 0, so the block writes only the
    	// nonzero columns. Row 0 never assigns columns 0, 1, 2, 8 or 14, so skillStats[0][8]
    	// yields 0. Columns 3, 4 and 13 are assigned in every one of the 32 rows: column 3 takes
    	// only 1, 2, 3 or 5, column 4 runs from 30 to 300, and column 13 runs from 1 to 11.
    	skillStats[0] = new int[15];
    	skillStats[0][3] = 1;
    	skillStats[0][4] = 130;
    	skillStats[0][5] = 2;
    	skillStats[0][6] = 25;
    	skillStats[0][7] = 10;
    	// Column 9 stays 0 in rows 5, 11, 17 and 23 and in rows 24 to 31. In every other row it
    	// lies between 43 and 64.
    	skillStats[0][9] = 64;
    	skillStats[0][10] = 1;
    	skillStats[0][11] = 15;
    	// In rows 0 to 23, column 12 is always 2, 3 or 4. Rows 24 to 31 leave it at 0.
    	skillStats[0][12] = 4;
    	skillStats[0][13] = 2;
    	
        skillStats[1] = new int[15]; 
        skillStats[1][2] = 1;
        skillStats[1][3] = 2;
        skillStats[1][4] = 110;
        skillStats[1][5] = 1;
        skillStats[1][6] = 56;
        skillStats[1][7] = 20;
        skillStats[1][9] = 51;
        skillStats[1][10] = 5;
        skillStats[1][11] = 13;
        skillStats[1][12] = 4;
        skillStats[1][13] = 1;
        
        skillStats[2] = new int[15]; 
        skillStats[2][3] = 5;
        skillStats[2][4] = 70;
        skillStats[2][6] = 70;
        skillStats[2][7] = 20;
        skillStats[2][9] = 50;
        skillStats[2][10] = 15;
        skillStats[2][11] = 18;
        skillStats[2][12] = 3;
        skillStats[2][13] = 3;
        skillStats[2][14] = 1;
        
        skillStats[3] = new int[15]; 
        skillStats[3][2] = 3;
        skillStats[3][3] = 1;
        skillStats[3][4] = 200;
        skillStats[3][5] = 2;
        skillStats[3][6] = 100;
        skillStats[3][7] = 45;
        // Column 8 is assigned in only eight rows (3, 4, 9, 10, 15, 16, 21 and 22), each time with
        // 1, 2 or 3.
        skillStats[3][8] = 1;
        skillStats[3][9] = 48;
        skillStats[3][10] = 25;
        skillStats[3][11] = 20;
        skillStats[3][12] = 2;
        skillStats[3][13] = 3;
        skillStats[3][14] = 4;
        
        skillStats[4] = new int[15]; 
        skillStats[4][2] = 4;
        skillStats[4][3] = 5;
        skillStats[4][4] = 160;
        skillStats[4][5] = 15;
        skillStats[4][6] = 197;
        skillStats[4][7] = 45;
        skillStats[4][8] = 3;
        skillStats[4][9] = 47;
        skillStats[4][10] = 28;
        skillStats[4][11] = 20;
        skillStats[4][12] = 2;
        skillStats[4][13] = 1;
        skillStats[4][14] = 1;
        
        skillStats[5] = new int[15]; 
        skillStats[5][1] = 1;
        skillStats[5][2] = 2;
        skillStats[5][3] = 5;
        skillStats[5][4] = 300;
        skillStats[5][5] = 1;
        skillStats[5][6] = 100;
        // Rows 5 and 11 are the only rows whose column 7 reaches 100. The other rows from 0 to 23
        // hold 8 to 60 there.
        skillStats[5][7] = 100;
        skillStats[5][10] = 5;
        skillStats[5][11] = 30;
        skillStats[5][12] = 3;
        skillStats[5][13] = 4;
        
        skillStats[6] = new int[15]; 
        skillStats[6][3] = 1;
        skillStats[6][4] = 140;
        skillStats[6][6] = 32;
        skillStats[6][7] = 12;
        skillStats[6][9] = 58;
        skillStats[6][10] = 1;
        skillStats[6][11] = 14;
        skillStats[6][12] = 4;
        skillStats[6][13] = 3;
        skillStats[6][14] = 5;
        
        skillStats[7] = new int[15]; 
        skillStats[7][3] = 5;
        skillStats[7][4] = 130;
        skillStats[7][6] = 100;
        skillStats[7][7] = 15;
        skillStats[7][9] = 56;
        skillStats[7][10] = 6;
        skillStats[7][11] = 15;
        skillStats[7][12] = 4;
        skillStats[7][13] = 9;
        skillStats[7][14] = 1;
        
        skillStats[8] = new int[15]; 
        skillStats[8][2] = 3;
        skillStats[8][3] = 3;
        skillStats[8][4] = 130;
        skillStats[8][5] = 2;
        skillStats[8][6] = 84;
        skillStats[8][7] = 25;
        skillStats[8][9] = 43;
        skillStats[8][10] = 12;
        skillStats[8][11] = 14;
        skillStats[8][12] = 3;
        skillStats[8][13] = 3;
        skillStats[8][14] = 3;
        
        skillStats[9] = new int[15]; 
        skillStats[9][2] = 2;
        skillStats[9][3] = 1;
        skillStats[9][4] = 150;
        skillStats[9][5] = 15;
        skillStats[9][6] = 76;
        skillStats[9][7] = 28;
        skillStats[9][8] = 2;
        skillStats[9][9] = 45;
        skillStats[9][10] = 16;
        skillStats[9][11] = 15;
        skillStats[9][12] = 3;
        skillStats[9][13] = 9;
        
        skillStats[10] = new int[15]; 
        skillStats[10][2] = 4;
        skillStats[10][3] = 1;
        skillStats[10][4] = 180;
        skillStats[10][5] = 20;
        skillStats[10][6] = 103;
        skillStats[10][7] = 47;
        skillStats[10][8] = 2;
        skillStats[10][9] = 50;
        skillStats[10][10] = 23;
        skillStats[10][11] = 20;
        skillStats[10][12] = 2;
        skillStats[10][13] = 9;
        skillStats[10][14] = 2;
        
        skillStats[11] = new int[15]; 
        skillStats[11][1] = 1;
        skillStats[11][2] = 4;
        skillStats[11][3] = 1;
        skillStats[11][4] = 200;
        skillStats[11][5] = 15;
        skillStats[11][6] = 70;
        skillStats[11][7] = 100;
        skillStats[11][10] = 15;
        skillStats[11][11] = 25;
        skillStats[11][12] = 2;
        skillStats[11][13] = 8;
        
        skillStats[12] = new int[15]; 
        skillStats[12][2] = 1;
        skillStats[12][3] = 1;
        skillStats[12][4] = 120;
        skillStats[12][5] = 1;
        skillStats[12][6] = 38;
        skillStats[12][7] = 8;
        skillStats[12][9] = 56;
        skillStats[12][10] = 1;
        skillStats[12][11] = 13;
        skillStats[12][12] = 4;
        skillStats[12][13] = 1;
        skillStats[12][14] = 2;
        
        skillStats[13] = new int[15]; 
        // Column 0 is set in only three rows, 13, 14 and 17, with the values 1, 4 and 1. Every
        // other row reads 0 there.
        skillStats[13][0] = 1;
        skillStats[13][3] = 1;
        skillStats[13][4] = 30;
        skillStats[13][6] = 60;
        skillStats[13][7] = 20;
        skillStats[13][9] = 50;
        skillStats[13][10] = 5;
        skillStats[13][11] = 15;
        skillStats[13][12] = 3;
        skillStats[13][13] = 11;
        
        skillStats[14] = new int[15]; 
        skillStats[14][0] = 4;
        skillStats[14][3] = 1;
        skillStats[14][4] = 30;
        skillStats[14][6] = 169;
        skillStats[14][7] = 15;
        skillStats[14][9] = 48;
        skillStats[14][10] = 13;
        skillStats[14][11] = 14;
        skillStats[14][12] = 2;
        skillStats[14][13] = 11;
        skillStats[14][14] = 1;
        
        skillStats[15] = new int[15]; 
        skillStats[15][2] = 2;
        skillStats[15][3] = 2;
        skillStats[15][4] = 145;
        skillStats[15][5] = 15;
        skillStats[15][6] = 117;
        skillStats[15][7] = 40;
        skillStats[15][8] = 3;
        skillStats[15][9] = 63;
        skillStats[15][10] = 17;
        skillStats[15][11] = 20;
        skillStats[15][12] = 2;
        skillStats[15][13] = 3;
        skillStats[15][14] = 2;
        
        skillStats[16] = new int[15]; 
        skillStats[16][2] = 4;
        skillStats[16][3] = 5;
        skillStats[16][4] = 150;
        skillStats[16][5] = 10;
        skillStats[16][6] = 197;
        skillStats[16][7] = 50;
        skillStats[16][8] = 3;
        skillStats[16][9] = 47;
        skillStats[16][10] = 26;
        skillStats[16][11] = 20;
        skillStats[16][12] = 2;
        skillStats[16][13] = 6;
        
        skillStats[17] = new int[15]; 
        skillStats[17][0] = 1;
        skillStats[17][1] = 1;
        skillStats[17][3] = 5;
        skillStats[17][4] = 60;
        skillStats[17][6] = 100;
        skillStats[17][7] = 20;
        skillStats[17][10] = 18;
        skillStats[17][11] = 25;
        skillStats[17][12] = 2;
        skillStats[17][13] = 3;
        skillStats[17][14] = 2;
        
        skillStats[18] = new int[15]; 
        skillStats[18][3] = 1;
        skillStats[18][4] = 120;
        skillStats[18][6] = 25;
        skillStats[18][7] = 15;
        skillStats[18][9] = 60;
        skillStats[18][10] = 1;
        skillStats[18][11] = 14;
        skillStats[18][12] = 4;
        skillStats[18][13] = 3;
        skillStats[18][14] = 2;
        
        skillStats[19] = new int[15]; 
        skillStats[19][2] = 3;
        skillStats[19][3] = 5;
        skillStats[19][4] = 120;
        skillStats[19][5] = 1;
        skillStats[19][6] = 67;
        skillStats[19][7] = 10;
        skillStats[19][9] = 50;
        skillStats[19][10] = 7;
        skillStats[19][11] = 13;
        skillStats[19][12] = 4;
        skillStats[19][13] = 3;
        
        skillStats[20] = new int[15]; 
        skillStats[20][3] = 5;
        skillStats[20][4] = 110;
        skillStats[20][6] = 109;
        skillStats[20][7] = 37;
        skillStats[20][9] = 47;
        skillStats[20][10] = 10;
        skillStats[20][11] = 15;
        skillStats[20][12] = 3;
        skillStats[20][13] = 5;
        
        skillStats[21] = new int[15]; 
        skillStats[21][2] = 3;
        skillStats[21][3] = 1;
        skillStats[21][4] = 200;
        skillStats[21][5] = 3;
        skillStats[21][6] = 89;
        skillStats[21][7] = 30;
        skillStats[21][8] = 1;
        skillStats[21][9] = 63;
        skillStats[21][10] = 18;
        skillStats[21][11] = 20;
        skillStats[21][12] = 2;
        skillStats[21][13] = 9;
        skillStats[21][14] = 2;
        
        skillStats[22] = new int[15]; 
        skillStats[22][3] = 5;
        skillStats[22][4] = 180;
        skillStats[22][5] = 15;
        skillStats[22][6] = 220;
        skillStats[22][7] = 60;
        skillStats[22][8] = 2;
        skillStats[22][9] = 50;
        skillStats[22][10] = 24;
        skillStats[22][11] = 20;
        skillStats[22][12] = 2;
        skillStats[22][13] = 3;
        skillStats[22][14] = 1;
        
        skillStats[23] = new int[15]; 
        skillStats[23][1] = 1;
        skillStats[23][2] = 4;
        skillStats[23][3] = 1;
        skillStats[23][4] = 250;
        skillStats[23][5] = 20;
        skillStats[23][6] = 65;
        skillStats[23][7] = 50;
        skillStats[23][10] = 10;
        skillStats[23][11] = 30;
        skillStats[23][12] = 2;
        skillStats[23][13] = 3;
        skillStats[23][14] = 5;
        
        // Rows 24 to 31 assign nothing in columns 6 to 12. For example, skillStats[24][6], [24][9]
        // and [24][12] all read 0, while row 22 holds 220, 50 and 2 in those same columns.
        skillStats[24] = new int[15]; 
        skillStats[24][2] = 4;
        skillStats[24][3] = 2;
        skillStats[24][4] = 130;
        skillStats[24][5] = 15;
        skillStats[24][13] = 1;
        skillStats[24][14] = 1;
        
        skillStats[25] = new int[15]; 
        skillStats[25][2] = 1;
        skillStats[25][3] = 1;
        skillStats[25][4] = 115;
        skillStats[25][5] = 1;
        skillStats[25][13] = 1;
        skillStats[25][14] = 2;
        
        skillStats[26] = new int[15]; 
        skillStats[26][2] = 2;
        skillStats[26][3] = 2;
        skillStats[26][4] = 140;
        skillStats[26][5] = 2;
        skillStats[26][13] = 3;
        skillStats[26][14] = 2;
        
        skillStats[27] = new int[15]; 
        skillStats[27][3] = 1;
        skillStats[27][4] = 120;
        skillStats[27][13] = 3;
        skillStats[27][14] = 5;
    
        skillStats[28] = new int[15]; 
        skillStats[28][1] = 1;
        skillStats[28][2] = 2;
        skillStats[28][3] = 3;
        skillStats[28][4] = 150;
        skillStats[28][5] = 2;
        skillStats[28][13] = 4;
        
        skillStats[29] = new int[15]; 
        skillStats[29][1] = 1;
        skillStats[29][2] = 4;
        skillStats[29][3] = 1;
        skillStats[29][4] = 130;
        skillStats[29][5] = 15;
        skillStats[29][13] = 8;
        
        skillStats[30] = new int[15]; 
        skillStats[30][2] = 2;
        skillStats[30][3] = 1;
        skillStats[30][4] = 137;
        skillStats[30][5] = 2;
        skillStats[30][13] = 9;
        
        skillStats[31] = new int[15]; 
        skillStats[31][3] = 3;
        skillStats[31][4] = 130;
        skillStats[31][13] = 9;
        // Once the block ends, each of the 32 slots has been assigned exactly once. A lookup with
        // an index from 0 to 31 therefore gets a non-null row that can be indexed further.
        skillStats[31][14] = 1;
    }
    
    /**
     * The four names match the four rows of levelStats in count, so an index from 0 to 3 is in
     * range for both arrays.
     */
    static String[] personNames = {"李天放","闫小玉","刘若雨","刘邦"};
    /**
     * As with skillStats, only the outer array is created here, and its four slots stay null until
     * the block below runs. That block must stay after this declaration, because static
     * initialization follows source order.
     */
    static int[][] levelStats = new int[4][];
    

	static{ //4个游戏人物
		// Each row is an int[25], but no row ever assigns columns 0, 17, 18, 19 or 24, so those
		// columns read 0. For example, levelStats[2][24] is 0.
		levelStats[0] = new int[25];
		levelStats[0][1] = 137;
		levelStats[0][2] = 157;
		levelStats[0][3] = 12;
		levelStats[0][4] = 269;
		levelStats[0][5] = 136;
		levelStats[0][6] = 8;
		levelStats[0][7] = 3;
		// In every row, columns 9 to 12 hold that row's four largest values, all between 650 and
		// 720. Column 14 is 1 in all four rows.
		levelStats[0][9] = 700;
		levelStats[0][10] = 680;
		levelStats[0][11] = 690;
		levelStats[0][12] = 710;
		levelStats[0][13] = 14;
		levelStats[0][14] = 1;
		levelStats[0][15] = 34;
		levelStats[0][16] = 14;
		
		// Columns 20 to 23 are set to 1 in all four rows, while the gap at columns 17 to 19 stays
		// 0.
		levelStats[0][20] = 1;
		levelStats[0][21] = 1;
		levelStats[0][22] = 1;
		levelStats[0][23] = 1;

		levelStats[1] = new int[25];
		levelStats[1][1] = 127;
		levelStats[1][2] = 152;
		levelStats[1][3] = 13;
		levelStats[1][4] = 212;
		levelStats[1][5] = 179;
		levelStats[1][6] = 7;
		levelStats[1][7] = 2;
		// Rows 1, 2 and 3 assign column 8 the values 1, 2 and 3. Row 0 leaves it at its default 0,
		// so the column differs in every row.
		levelStats[1][8] = 1;
		levelStats[1][9] = 690;
		levelStats[1][10] = 700;
		levelStats[1][11] = 710;
		levelStats[1][12] = 680;
		levelStats[1][13] = 13;
		levelStats[1][14] = 1;
		levelStats[1][15] = 27;
		levelStats[1][16] = 18;
		
		levelStats[1][20] = 1;
		levelStats[1][21] = 1;
		levelStats[1][22] = 1;
		levelStats[1][23] = 1;

		levelStats[2] = new int[25];
		levelStats[2][1] = 118;
		levelStats[2][2] = 143;
		levelStats[2][3] = 15;
		levelStats[2][4] = 275;
		levelStats[2][5] = 215;
		levelStats[2][6] = 8;
		levelStats[2][7] = 4;
		levelStats[2][8] = 2;
		levelStats[2][9] = 720;
		levelStats[2][10] = 660;
		levelStats[2][11] = 680;
		levelStats[2][12] = 690;
		levelStats[2][13] = 12;
		levelStats[2][14] = 1;
		levelStats[2][15] = 24;
		levelStats[2][16] = 19;
		
		levelStats[2][20] = 1;
		levelStats[2][21] = 1;
		levelStats[2][22] = 1;
		levelStats[2][23] = 1;

		
		levelStats[3] = new int[25];
		levelStats[3][1] = 131;
		levelStats[3][2] = 146;
		levelStats[3][3] = 10;
		levelStats[3][4] = 251;
		levelStats[3][5] = 124;
		levelStats[3][6] = 6;
		levelStats[3][7] = 3;
		levelStats[3][8] = 3;
		levelStats[3][9] = 680;
		levelStats[3][10] = 650;
		levelStats[3][11] = 700;
		levelStats[3][12] = 720;
		levelStats[3][13] = 13;
		levelStats[3][14] = 1;
		levelStats[3][15] = 33;
		levelStats[3][16] = 15;
		levelStats[3][20] = 1;
		levelStats[3][21] = 1;
		levelStats[3][22] = 1;
		// After this last assignment every slot of levelStats holds a 25-int row. Reads with a row
		// index from 0 to 3 and a column from 0 to 24 stay in bounds, and anything outside that
		// throws ArrayIndexOutOfBoundsException.
		levelStats[3][23] = 1;

	}
    

}
