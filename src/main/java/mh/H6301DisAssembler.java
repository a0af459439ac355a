package mh;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Disassemble a file for the Hitachi H6301 CPU and produce assembler source lines.
 *
 */
public class H6301DisAssembler {

	/**
	 * Pairs an address with the label printed in place of a JSR extended operand. The label is
	 * appended verbatim, so any tab and "; ..." text in it becomes part of the listing line.
	 */
	private class SysAddress {
		int address;
		String name;
		public SysAddress(int address,String name) {
			this.address=address;
			this.name=name;
		}
	}
	
	/**
	 * Addresses are compared with the 16-bit operand of opcode $BD only; the first match wins.
	 */
	private SysAddress[] sysAddress =
		{
			new SysAddress(65359, "DSPSCR\t\t; display a character on screen"),
			new SysAddress(65374, "SCRFNC"),
			new SysAddress(65398, "RSPUT\t\t; send a byte through RS-232C"),
			new SysAddress(65401, "RSGET\t\t; receive a byte through RS-232C"),
			new SysAddress(65407, "RSCLOS\t\t; close RS-232C port"),
			new SysAddress(65410, "RSOPEN\t\t; open RS-232C port"),
			new SysAddress(65416, "RSMST\t\t; setup RS-232C port"),
			new SysAddress(65434, "KEYIN\t\t; read a byte from the keyboard"),
			new SysAddress(65437, "KEYSTS\t\t; was a key pressed?"),
		};		
	
	/**
	 * When set, the hard-coded offset ranges below, relative to org, are listed as FCB data
	 * instead of being decoded.
	 */
	static boolean isDBASIC = true;
	
	/**
	 * Prints the listing to standard output. Every byte or operand that differs from the
	 * comparison file is written, with its address, to the .reloc file. A missing file or a read
	 * error prints a stack trace and ends the listing.
	 */
	private void disassemble(String fileName, int org, int codeLength) {
		// These values must match the third column of code_num_type.
		final int TYPE_IMMED   =  0; // immediate values, "#"
		final int TYPE_DIRECT  =  1;
		final int TYPE_INDEX   =  2;
		final int TYPE_EXTEND  =  3; // extended addressing mode
		final int TYPE_IMPLIED =  4; 
	
		// per opcode: code (0 = invalid), number of bytes, addressing type
	
		byte[] code_num_type = {     // index = 3*opcode
				0,0,0,   // 00, none
				1,1,TYPE_IMPLIED,   // 01, NOP, 1 byte, IMPLIED
				0,0,0,   // 02, none
				0,0,0,   // 03, none
				4,1,TYPE_IMPLIED,   // 04, LSRD, 1 byte, IMPLIED
				5,1,TYPE_IMPLIED,   // 05, ASLD, 1 byte, IMPLIED
				6,1,TYPE_IMPLIED,   // 06, TAP, 1 byte, IMPLIED
				7,1,TYPE_IMPLIED,   // 07, TPA, 1 byte, IMPLIED
				8,1,TYPE_IMPLIED,   // 08, INX, 1 byte, IMPLIED
				9,1,TYPE_IMPLIED,   // 09, DEX, 1 byte, IMPLIED
				10,1,TYPE_IMPLIED,  // 0A, CLV, 1 byte, IMPLIED
				11,1,TYPE_IMPLIED,  // 0B, SEV, 1 byte, IMPLIED
				12,1,TYPE_IMPLIED,  // 0C, CLC, 1 byte, IMPLIED
				13,1,TYPE_IMPLIED,  // 0D, SEC, 1 byte, IMPLIED
				14,1,TYPE_IMPLIED,  // 0E, CLI, 1 byte, IMPLIED
				15,1,TYPE_IMPLIED,  // 0F, SEI, 1 byte, IMPLIED
				16,1,TYPE_IMPLIED,  // 10, SBA, 1 byte, IMPLIED
				17,1,TYPE_IMPLIED,  // 11, CBA, 1 byte, IMPLIED
				0,0,0,  // 12, none
				0,0,0,  // 13, none
				0,0,0,  // 14, none
				0,0,0,  // 15, none
				22,1,TYPE_IMPLIED,  // 16, TAB, 1 byte, IMPLIED
				23,1,TYPE_IMPLIED,  // 17, TBA, 1 byte, IMPLIED
				24,1,TYPE_IMPLIED,  // 18, XGDX, 1 byte, IMPLIED
				25,1,TYPE_IMPLIED,  // 19, DAA, 1 byte, IMPLIED
				26,1,TYPE_IMPLIED,  // 1A, SLP, 1 byte, IMPLIED
				27,1,TYPE_IMPLIED,  // 1B, ABA, 1 byte, IMPLIED
				0,0,0,  // 1C, none
				0,0,0,  // 1D, none
				0,0,0,  // 1E, none
				0,0,0,  // 1F, none
				32,2,TYPE_IMMED,  // 20, BRA, 2 bytes, IMMED
				33,2,TYPE_IMMED,  // 21, BRN, 2 bytes, IMMED
				34,2,TYPE_IMMED,  // 22, BHI, 2 bytes, IMMED
				35,2,TYPE_IMMED,  // 23, BLS, 2 bytes, IMMED
				36,2,TYPE_IMMED,  // 24, BCC, 2 bytes, IMMED
				37,2,TYPE_IMMED,  // 25, BCS, 2 bytes, IMMED
				38,2,TYPE_IMMED,  // 26, BNE, 2 bytes, IMMED
				39,2,TYPE_IMMED,  // 27, BEQ, 2 bytes, IMMED
				40,2,TYPE_IMMED,  // 28, BVC, 2 bytes, IMMED
				41,2,TYPE_IMMED,  // 29, BVS, 2 bytes, IMMED
				42,2,TYPE_IMMED,  // 2A, BPL, 2 bytes, IMMED
				43,2,TYPE_IMMED,  // 2B, BMI, 2 bytes, IMMED
				44,2,TYPE_IMMED,  // 2C, BGE, 2 bytes, IMMED
				45,2,TYPE_IMMED,  // 2D, BLT, 2 bytes, IMMED
				46,2,TYPE_IMMED,  // 2E, BGT, 2 bytes, IMMED
				47,2,TYPE_IMMED,  // 2F, BLE, 2 bytes, IMMED
				48,1,TYPE_IMPLIED,  // 30, TSX, 1 byte, IMPLIED
				49,1,TYPE_IMPLIED,  // 31, INS, 1 byte, IMPLIED
				50,1,TYPE_IMPLIED,  // 32, PULA, 1 byte, IMPLIED
				51,1,TYPE_IMPLIED,  // 33, PULB, 1 byte, IMPLIED
				52,1,TYPE_IMPLIED,  // 34, DES, 1 byte, IMPLIED
				53,1,TYPE_IMPLIED,  // 35, TXS, 1 byte, IMPLIED
				54,1,TYPE_IMPLIED,  // 36, PSHA, 1 byte, IMPLIED
				55,1,TYPE_IMPLIED,  // 37, PSHB, 1 byte, IMPLIED
				56,1,TYPE_IMPLIED,  // 38, PULX, 1 byte, IMPLIED
				57,1,TYPE_IMPLIED,  // 39, RTS, 1 byte, IMPLIED
				58,1,TYPE_IMPLIED,  // 3A, ABX, 1 byte, IMPLIED
				59,1,TYPE_IMPLIED,  // 3B, RTI, 1 byte, IMPLIED
				60,1,TYPE_IMPLIED,  // 3C, PSHX, 1 byte, IMPLIED
				61,1,TYPE_IMPLIED,  // 3D, MUL, 1 byte, IMPLIED
				62,1,TYPE_IMPLIED,  // 3E, WAI, 1 byte, IMPLIED
				63,1,TYPE_IMPLIED,  // 3F, SWI, 1 byte, IMPLIED
				64,1,TYPE_IMPLIED,  // 40, NEGA, 1 byte, IMPLIED
				0,0,0,  // 41, none
				0,0,0,  // 42, none
				67,1,TYPE_IMPLIED,  // 43, COMA, 1 byte, IMPLIED
				68,1,TYPE_IMPLIED,  // 44, LSRA, 1 byte, IMPLIED
				0,0,0,  // 45, none
				70,1,TYPE_IMPLIED,  // 46, RORA, 1 byte, IMPLIED
				71,1,TYPE_IMPLIED,  // 47, ASRA, 1 byte, IMPLIED
				72,1,TYPE_IMPLIED,  // 48, ASLA, 1 byte, IMPLIED
				73,1,TYPE_IMPLIED,  // 49, ROLA, 1 byte, IMPLIED
				74,1,TYPE_IMPLIED,  // 4A, DECA, 1 byte, IMPLIED
				0,0,0,  // 4B, none
				76,1,TYPE_IMPLIED,  // 4C, INCA, 1 byte, IMPLIED
				77,1,TYPE_IMPLIED,  // 4D, TSTA, 1 byte, IMPLIED
				0,0,0,  // 4E, none
				79,1,TYPE_IMPLIED,  // 4F, CLRA, 1 byte, IMPLIED
				80,1,TYPE_IMPLIED,  // 50, NEGB, 1 byte, IMPLIED
				0,0,0,  // 51, none
				0,0,0,  // 52, none
				83,1,TYPE_IMPLIED,  // 53, COMB, 1 byte, IMPLIED
				84,1,TYPE_IMPLIED,  // 54, LSRB, 1 byte, IMPLIED
				0,0,0,  // 55, none
				86,1,TYPE_IMPLIED,  // 56, RORB, 1 byte, IMPLIED
				87,1,TYPE_IMPLIED,  // 57, ASRB, 1 byte, IMPLIED
				88,1,TYPE_IMPLIED,  // 58, ASLB, 1 byte, IMPLIED
				89,1,TYPE_IMPLIED,  // 59, ROLB, 1 byte, IMPLIED
				90,1,TYPE_IMPLIED,  // 5A, DECB, 1 byte, IMPLIED
				0,0,0,  // 5B, none
				92,1,TYPE_IMPLIED,  // 5C, INCB, 1 byte, IMPLIED
				93,1,TYPE_IMPLIED,  // 5D, TSTB, 1 byte, IMPLIED
				0,0,0,  // 5E, none
				95,1,TYPE_IMPLIED,  // 5F, CLRB, 1 byte, IMPLIED
				96,2,TYPE_INDEX,  // 60, NEG, 2 bytes, INDEX
				97,3,TYPE_INDEX,  // 61, AIM, 3 bytes, INDEX
				98,3,TYPE_INDEX,  // 62, OIM, 3 bytes, INDEX
				99,2,TYPE_INDEX,  // 63, COM, 2 bytes, INDEX
				100,2,TYPE_INDEX,  // 64, LSR, 2 bytes, INDEX
				101,3,TYPE_INDEX,  // 65, EIM, 3 bytes, INDEX
				102,2,TYPE_INDEX,  // 66, ROR, 2 bytes, INDEX
				103,2,TYPE_INDEX,  // 67, ASR, 2 bytes, INDEX
				104,2,TYPE_INDEX,  // 68, ASL, 2 bytes, INDEX
				105,2,TYPE_INDEX,  // 69, ROL, 2 bytes, INDEX
				106,2,TYPE_INDEX,  // 6A, DEC, 2 bytes, INDEX
				107,3,TYPE_INDEX,  // 6B, TIM, 3 bytes, INDEX
				108,2,TYPE_INDEX,  // 6C, INC, 2 bytes, INDEX
				109,2,TYPE_INDEX,  // 6D, TST, 2 bytes, INDEX
				110,2,TYPE_INDEX,  // 6E, JMP, 2 bytes, INDEX
				111,2,TYPE_INDEX,  // 6F, CLR, 2 bytes, INDEX
				112,3,TYPE_EXTEND,  // 70, NEG, 3 bytes, EXTEND
				113,3,TYPE_DIRECT,  // 71, AIM, 3 bytes, DIRECT
				114,3,TYPE_DIRECT,  // 72, OIM, 3 bytes, DIRECT
				115,3,TYPE_EXTEND,  // 73, COM, 3 bytes, EXTEND
				116,3,TYPE_EXTEND,  // 74, LSR, 3 bytes, EXTEND
				117,3,TYPE_DIRECT,  // 75, EIM, 3 bytes, DIRECT
				118,3,TYPE_EXTEND,  // 76, ROR, 3 bytes, EXTEND
				119,3,TYPE_EXTEND,  // 77, ASR, 3 bytes, EXTEND
				120,3,TYPE_EXTEND,  // 78, ASL, 3 bytes, EXTEND
				121,3,TYPE_EXTEND,  // 79, ROL, 3 bytes, EXTEND
				122,3,TYPE_EXTEND,  // 7A, DEC, 3 bytes, EXTEND
				123,3,TYPE_DIRECT,  // 7B, TIM, 3 bytes, DIRECT
				124,3,TYPE_EXTEND,  // 7C, INC, 3 bytes, EXTEND
				125,3,TYPE_EXTEND,  // 7D, TST, 3 bytes, EXTEND
				126,3,TYPE_EXTEND,  // 7E, JMP, 3 bytes, EXTEND
				127,3,TYPE_EXTEND,  // 7F, CLR, 3 bytes, EXTEND
				-128,2,TYPE_IMMED,  // 80, SUBA, 2 bytes, IMMED
				-127,2,TYPE_IMMED,  // 81, CMPA, 2 bytes, IMMED
				-126,2,TYPE_IMMED,  // 82, SBCA, 2 bytes, IMMED
				-125,3,TYPE_IMMED,  // 83, SUBD, 3 bytes, IMMED
				-124,2,TYPE_IMMED,  // 84, ANDA, 2 bytes, IMMED
				-123,2,TYPE_IMMED,  // 85, BITA, 2 bytes, IMMED
				-122,2,TYPE_IMMED,  // 86, LDAA, 2 bytes, IMMED
				0,0,0,  // 87, none
				-120,2,TYPE_IMMED,  // 88, EORA, 2 bytes, IMMED
				-119,2,TYPE_IMMED,  // 89, ADCA, 2 bytes, IMMED
				-118,2,TYPE_IMMED,  // 8A, ORAA, 2 bytes, IMMED
				-117,2,TYPE_IMMED,  // 8B, ADDA, 2 bytes, IMMED
				-116,3,TYPE_IMMED,  // 8C, CPX, 3 bytes, IMMED
				-115,2,TYPE_IMMED,  // 8D, BSR, 2 bytes, IMMED
				-114,3,TYPE_IMMED,  // 8E, LDS, 3 bytes, IMMED
				0,0,0,  // 8F, none
				-112,2,TYPE_DIRECT,  // 90, SUBA, 2 bytes, DIRECT
				-111,2,TYPE_DIRECT,  // 91, CMPA, 2 bytes, DIRECT
				-110,2,TYPE_DIRECT,  // 92, SBCA, 2 bytes, DIRECT
				-109,2,TYPE_DIRECT,  // 93, SUBD, 2 bytes, DIRECT
				-108,2,TYPE_DIRECT,  // 94, ANDA, 2 bytes, DIRECT
				-107,2,TYPE_DIRECT,  // 95, BITA, 2 bytes, DIRECT
				-106,2,TYPE_DIRECT,  // 96, LDAA, 2 bytes, DIRECT
				-105,2,TYPE_DIRECT,  // 97, STAA, 2 bytes, DIRECT
				-104,2,TYPE_DIRECT,  // 98, EORA, 2 bytes, DIRECT
				-103,2,TYPE_DIRECT,  // 99, ADCA, 2 bytes, DIRECT
				-102,2,TYPE_DIRECT,  // 9A, ORAA, 2 bytes, DIRECT
				-101,2,TYPE_DIRECT,  // 9B, ADDA, 2 bytes, DIRECT
				-100,2,TYPE_DIRECT,  // 9C, CPX, 2 bytes, DIRECT
				-99,2,TYPE_DIRECT,  // 9D, JSR, 2 bytes, DIRECT
				-98,2,TYPE_DIRECT,  // 9E, LDS, 2 bytes, DIRECT
				-97,2,TYPE_DIRECT,  // 9F, STS, 2 bytes, DIRECT
				-96,2,TYPE_INDEX,  // A0, SUBA, 2 bytes, INDEX
				-95,2,TYPE_INDEX,  // A1, CMPA, 2 bytes, INDEX
				-94,2,TYPE_INDEX,  // A2, SBCA, 2 bytes, INDEX
				-93,2,TYPE_INDEX,  // A3, SUBD, 2 bytes, INDEX
				-92,2,TYPE_INDEX,  // A4, ANDA, 2 bytes, INDEX
				-91,2,TYPE_INDEX,  // A5, BITA, 2 bytes, INDEX
				-90,2,TYPE_INDEX,  // A6, LDAA, 2 bytes, INDEX
				-89,2,TYPE_INDEX,  // A7, STAA, 2 bytes, INDEX
				-88,2,TYPE_INDEX,  // A8, EORA, 2 bytes, INDEX
				-87,2,TYPE_INDEX,  // A9, ADCA, 2 bytes, INDEX
				-86,2,TYPE_INDEX,  // AA, ORAA, 2 bytes, INDEX
				-85,2,TYPE_INDEX,  // AB, ADDA, 2 bytes, INDEX
				-84,2,TYPE_INDEX,  // AC, CPX, 2 bytes, INDEX
				-83,2,TYPE_INDEX,  // AD, JSR, 2 bytes, INDEX
				-82,2,TYPE_INDEX,  // AE, LDS, 2 bytes, INDEX
				-81,2,TYPE_INDEX,  // AF, STS, 2 bytes, INDEX
				-80,3,TYPE_EXTEND,  // B0, SUBA, 3 bytes, EXTEND
				-79,3,TYPE_EXTEND,  // B1, CMPA, 3 bytes, EXTEND
				-78,3,TYPE_EXTEND,  // B2, SBCA, 3 bytes, EXTEND
				-77,3,TYPE_EXTEND,  // B3, SUBD, 3 bytes, EXTEND
				-76,3,TYPE_EXTEND,  // B4, ANDA, 3 bytes, EXTEND
				-75,3,TYPE_EXTEND,  // B5, BITA, 3 bytes, EXTEND
				-74,3,TYPE_EXTEND,  // B6, LDAA, 3 bytes, EXTEND
				-73,3,TYPE_EXTEND,  // B7, STAA, 3 bytes, EXTEND
				-72,3,TYPE_EXTEND,  // B8, EORA, 3 bytes, EXTEND
				-71,3,TYPE_EXTEND,  // B9, ADCA, 3 bytes, EXTEND
				-70,3,TYPE_EXTEND,  // BA, ORAA, 3 bytes, EXTEND
				-69,3,TYPE_EXTEND,  // BB, ADDA, 3 bytes, EXTEND
				-68,3,TYPE_EXTEND,  // BC, CPX, 3 bytes, EXTEND
				-67,3,TYPE_EXTEND,  // BD, JSR, 3 bytes, EXTEND
				-66,3,TYPE_EXTEND,  // BE, LDS, 3 bytes, EXTEND
				-65,3,TYPE_EXTEND,  // BF, STS, 3 bytes, EXTEND
				-64,2,TYPE_IMMED,  // C0, SUBB, 2 bytes, IMMED
				-63,2,TYPE_IMMED,  // C1, CMPB, 2 bytes, IMMED
				-62,2,TYPE_IMMED,  // C2, SBCB, 2 bytes, IMMED
				-61,3,TYPE_IMMED,  // C3, ADDD, 3 bytes, IMMED
				-60,2,TYPE_IMMED,  // C4, ANDB, 2 bytes, IMMED
				-59,2,TYPE_IMMED,  // C5, BITB, 2 bytes, IMMED
				-58,2,TYPE_IMMED,  // C6, LDAB, 2 bytes, IMMED
				0,0,0,  // C7, none
				-56,2,TYPE_IMMED,  // C8, EORB, 2 bytes, IMMED
				-55,2,TYPE_IMMED,  // C9, ADCB, 2 bytes, IMMED
				-54,2,TYPE_IMMED,  // CA, ORAB, 2 bytes, IMMED
				-53,2,TYPE_IMMED,  // CB, ADDB, 2 bytes, IMMED
				-52,3,TYPE_IMMED,  // CC, LDD, 3 bytes, IMMED
				0,0,0,  // CD, none
				-50,3,TYPE_IMMED,  // CE, LDX, 3 bytes, IMMED
				0,0,0,  // CF, none
				-48,2,TYPE_DIRECT,  // D0, SUBB, 2 bytes, DIRECT
				-47,2,TYPE_DIRECT,  // D1, CMPB, 2 bytes, DIRECT
				-46,2,TYPE_DIRECT,  // D2, SBCB, 2 bytes, DIRECT
				-45,2,TYPE_DIRECT,  // D3, ADDD, 2 bytes, DIRECT
				-44,2,TYPE_DIRECT,  // D4, ANDB, 2 bytes, DIRECT
				-43,2,TYPE_DIRECT,  // D5, BITB, 2 bytes, DIRECT
				-42,2,TYPE_DIRECT,  // D6, LDAB, 2 bytes, DIRECT
				-41,2,TYPE_DIRECT,  // D7, STAB, 2 bytes, DIRECT
				-40,2,TYPE_DIRECT,  // D8, EORB, 2 bytes, DIRECT
				-39,2,TYPE_DIRECT,  // D9, ADCB, 2 bytes, DIRECT
				-38,2,TYPE_DIRECT,  // DA, ORAB, 2 bytes, DIRECT
				-37,2,TYPE_DIRECT,  // DB, ADDB, 2 bytes, DIRECT
				-36,2,TYPE_DIRECT,  // DC, LDD, 2 bytes, DIRECT
				-35,2,TYPE_DIRECT,  // DD, STD, 2 bytes, DIRECT
				-34,2,TYPE_DIRECT,  // DE, LDX, 2 bytes, DIRECT
				-33,2,TYPE_DIRECT,  // DF, STX, 2 bytes, DIRECT
				-32,2,TYPE_INDEX,  // E0, SUBB, 2 bytes, INDEX
				-31,2,TYPE_INDEX,  // E1, CMPB, 2 bytes, INDEX
				-30,2,TYPE_INDEX,  // E2, SBCB, 2 bytes, INDEX
				-29,2,TYPE_INDEX,  // E3, ADDD, 2 bytes, INDEX
				-28,2,TYPE_INDEX,  // E4, ANDB, 2 bytes, INDEX
				-27,2,TYPE_INDEX,  // E5, BITB, 2 bytes, INDEX
				-26,2,TYPE_INDEX,  // E6, LDAB, 2 bytes, INDEX
				-25,2,TYPE_INDEX,  // E7, STAB, 2 bytes, INDEX
				-24,2,TYPE_INDEX,  // E8, EORB, 2 bytes, INDEX
				-23,2,TYPE_INDEX,  // E9, ADCB, 2 bytes, INDEX
				-22,2,TYPE_INDEX,  // EA, ORAB, 2 bytes, INDEX
				-21,2,TYPE_INDEX,  // EB, ADDB, 2 bytes, INDEX
				-20,2,TYPE_INDEX,  // EC, LDD, 2 bytes, INDEX
				-19,2,TYPE_INDEX,  // ED, STD, 2 bytes, INDEX
				-18,2,TYPE_INDEX,  // EE, LDX, 2 bytes, INDEX
				-17,2,TYPE_INDEX,  // EF, STX, 2 bytes, INDEX
				-16,3,TYPE_EXTEND,  // F0, SUBB, 3 bytes, EXTEND
				-15,3,TYPE_EXTEND,  // F1, CMPB, 3 bytes, EXTEND
				-14,3,TYPE_EXTEND,  // F2, SBCB, 3 bytes, EXTEND
				-13,3,TYPE_EXTEND,  // F3, ADDD, 3 bytes, EXTEND
				-12,3,TYPE_EXTEND,  // F4, ANDB, 3 bytes, EXTEND
				-11,3,TYPE_EXTEND,  // F5, BITB, 3 bytes, EXTEND
				-10,3,TYPE_EXTEND,  // F6, LDAB, 3 bytes, EXTEND
				-9,3,TYPE_EXTEND,  // F7, STAB, 3 bytes, EXTEND
				-8,3,TYPE_EXTEND,  // F8, EORB, 3 bytes, EXTEND
				-7,3,TYPE_EXTEND,  // F9, ADCB, 3 bytes, EXTEND
				-6,3,TYPE_EXTEND,  // FA, ORAB, 3 bytes, EXTEND
				-5,3,TYPE_EXTEND,  // FB, ADDB, 3 bytes, EXTEND
				-4,3,TYPE_EXTEND,  // FC, LDD, 3 bytes, EXTEND
				-3,3,TYPE_EXTEND,  // FD, STD, 3 bytes, EXTEND
				-2,3,TYPE_EXTEND,  // FE, LDX, 3 bytes, EXTEND
				-1,3,TYPE_EXTEND,  // FF, STX, 3 bytes, EXTEND
		};
	
		// mnemonics indexed by opcode:
	
		String[] mnemo = {
				"", // 00
				"NOP", // 01
				"", // 02
				"", // 03
				"LSRD", // 04
				"ASLD", // 05
				"TAP", // 06
				"TPA", // 07
				"INX", // 08
				"DEX", // 09
				"CLV", // 0A
				"SEV", // 0B
				"CLC", // 0C
				"SEC", // 0D
				"CLI", // 0E
				"SEI", // 0F
				"SBA", // 10
				"CBA", // 11
				"", // 12
				"", // 13
				"", // 14
				"", // 15
				"TAB", // 16
				"TBA", // 17
				"XGDX", // 18
				"DAA", // 19
				"SLP", // 1A
				"ABA", // 1B
				"", // 1C
				"", // 1D
				"", // 1E
				"", // 1F
				"BRA", // 20
				"BRN", // 21
				"BHI", // 22
				"BLS", // 23
				"BCC", // 24
				"BCS", // 25
				"BNE", // 26
				"BEQ", // 27
				"BVC", // 28
				"BVS", // 29
				"BPL", // 2A
				"BMI", // 2B
				"BGE", // 2C
				"BLT", // 2D
				"BGT", // 2E
				"BLE", // 2F
				"TSX", // 30
				"INS", // 31
				"PULA", // 32
				"PULB", // 33
				"DES", // 34
				"TXS", // 35
				"PSHA", // 36
				"PSHB", // 37
				"PULX", // 38
				"RTS", // 39
				"ABX", // 3A
				"RTI", // 3B
				"PSHX", // 3C
				"MUL", // 3D
				"WAI", // 3E
				"SWI", // 3F
				"NEGA", // 40
				"", // 41
				"", // 42
				"COMA", // 43
				"LSRA", // 44
				"", // 45
				"RORA", // 46
				"ASRA", // 47
				"ASLA", // 48
				"ROLA", // 49
				"DECA", // 4A
				"", // 4B
				"INCA", // 4C
				"TSTA", // 4D
				"", // 4E
				"CLRA", // 4F
				"NEGB", // 50
				"", // 51
				"", // 52
				"COMB", // 53
				"LSRB", // 54
				"", // 55
				"RORB", // 56
				"ASRB", // 57
				"ASLB", // 58
				"ROLB", // 59
				"DECB", // 5A
				"", // 5B
				"INCB", // 5C
				"TSTB", // 5D
				"", // 5E
				"CLRB", // 5F
				"NEG", // 60
				"AIM", // 61
				"OIM", // 62
				"COM", // 63
				"LSR", // 64
				"EIM", // 65
				"ROR", // 66
				"ASR", // 67
				"ASL", // 68
				"ROL", // 69
				"DEC", // 6A
				"TIM", // 6B
				"INC", // 6C
				"TST", // 6D
				"JMP", // 6E
				"CLR", // 6F
				"NEG", // 70
				"AIM", // 71
				"OIM", // 72
				"COM", // 73
				"LSR", // 74
				"EIM", // 75
				"ROR", // 76
				"ASR", // 77
				"ASL", // 78
				"ROL", // 79
				"DEC", // 7A
				"TIM", // 7B
				"INC", // 7C
				"TST", // 7D
				"JMP", // 7E
				"CLR", // 7F
				"SUBA", // 80
				"CMPA", // 81
				"SBCA", // 82
				"SUBD", // 83
				"ANDA", // 84
				"BITA", // 85
				"LDAA", // 86
				"", // 87
				"EORA", // 88
				"ADCA", // 89
				"ORAA", // 8A
				"ADDA", // 8B
				"CPX", // 8C
				"BSR", // 8D
				"LDS", // 8E
				"", // 8F
				"SUBA", // 90
				"CMPA", // 91
				"SBCA", // 92
				"SUBD", // 93
				"ANDA", // 94
				"BITA", // 95
				"LDAA", // 96
				"STAA", // 97
				"EORA", // 98
				"ADCA", // 99
				"ORAA", // 9A
				"ADDA", // 9B
				"CPX", // 9C
				"JSR", // 9D
				"LDS", // 9E
				"STS", // 9F
				"SUBA", // A0
				"CMPA", // A1
				"SBCA", // A2
				"SUBD", // A3
				"ANDA", // A4
				"BITA", // A5
				"LDAA", // A6
				"STAA", // A7
				"EORA", // A8
				"ADCA", // A9
				"ORAA", // AA
				"ADDA", // AB
				"CPX", // AC
				"JSR", // AD
				"LDS", // AE
				"STS", // AF
				"SUBA", // B0
				"CMPA", // B1
				"SBCA", // B2
				"SUBD", // B3
				"ANDA", // B4
				"BITA", // B5
				"LDAA", // B6
				"STAA", // B7
				"EORA", // B8
				"ADCA", // B9
				"ORAA", // BA
				"ADDA", // BB
				"CPX", // BC
				"JSR", // BD
				"LDS", // BE
				"STS", // BF
				"SUBB", // C0
				"CMPB", // C1
				"SBCB", // C2
				"ADDD", // C3
				"ANDB", // C4
				"BITB", // C5
				"LDAB", // C6
				"", // C7
				"EORB", // C8
				"ADCB", // C9
				"ORAB", // CA
				"ADDB", // CB
				"LDD", // CC
				"", // CD
				"LDX", // CE
				"", // CF
				"SUBB", // D0
				"CMPB", // D1
				"SBCB", // D2
				"ADDD", // D3
				"ANDB", // D4
				"BITB", // D5
				"LDAB", // D6
				"STAB", // D7
				"EORB", // D8
				"ADCB", // D9
				"ORAB", // DA
				"ADDB", // DB
				"LDD", // DC
				"STD", // DD
				"LDX", // DE
				"STX", // DF
				"SUBB", // E0
				"CMPB", // E1
				"SBCB", // E2
				"ADDD", // E3
				"ANDB", // E4
				"BITB", // E5
				"LDAB", // E6
				"STAB", // E7
				"EORB", // E8
				"ADCB", // E9
				"ORAB", // EA
				"ADDB", // EB
				"LDD", // EC
				"STD", // ED
				"LDX", // EE
				"STX", // EF
				"SUBB", // F0
				"CMPB", // F1
				"SBCB", // F2
				"ADDD", // F3
				"ANDB", // F4
				"BITB", // F5
				"LDAB", // F6
				"STAB", // F7
				"EORB", // F8
				"ADCB", // F9
				"ORAB", // FA
				"ADDB", // FB
				"LDD", // FC
				"STD", // FD
				"LDX", // FE
				"STX", // FF
		};
		// ----------------------------------------------------------
	
		try {	
			File fCompare = new File("D:\\Users\\Jane Doe\\Eigene Dateien\\HP Calculators\\Epson HX-20\\Software\\Flash\\compare.bin");
			InputStream isCompare = new FileInputStream(fCompare);
		
			File fReloc = new File("D:\\Users\\Jane Doe\\Eigene Dateien\\HP Calculators\\Epson HX-20\\Software\\Flash\\compare.reloc");		
			// PrintWriter on a File creates the file or truncates an existing one.
			PrintWriter pw = new PrintWriter(fReloc);
			
			File f = new File(fileName);
			InputStream is = new FileInputStream(f);
			System.out.println("     \t; ----------------------------------------");
			System.out.println("     \t; *** H6301DisAssembler ***");
			System.out.println("     \t; Disassembly of file \"" + f.getName() + "\"");
			System.out.println("     \t; in path \"" + f.getParent() + "\".");
			System.out.println("     \t; ----------------------------------------");
			System.out.printf("     \t         \tORG\t$%04X\n",org);
			System.out.println("     \t; ----------------------------------------");
			// PC is the address of the byte currently read. It advances by the instruction length,
			// in step with i.
			int PC = org; // "code start" address in Hitachi CPU
			StringBuilder sbLine  = new StringBuilder();
			StringBuilder sbASCII = new StringBuilder();
					
			// i counts bytes consumed from the file. It is incremented again for every operand
			// byte, so the loop ends after exactly f.length() bytes.
			for (int i=0; i<f.length(); i++) {
				// read() returns -1 at end of file. Masking turns that into 0xFF, which keeps the
				// table index within 0..255.
				int opcode = is.read() & 0xFF;
				// The comparison file is read in step with the input, so offsets in both files
				// refer to the same PC. A shorter comparison file yields -1, which is masked to
				// 0xFF.
				int opcodeCompare = isCompare.read() & 0xFF;
				
				// Bytes up to and including org+codeLength are decoded. Every byte after that goes
				// through outputData as FCB data without the compare check or relocation.
				if (PC > org + codeLength) {
					// this is OUTSIDE the region of valid opcodes, so just print the op-code as a byte:
					
					outputData(opcode, PC, sbLine, sbASCII);

					PC++;
					// Skips the compare check, so differences in data bytes are not logged.
					continue;
				} else if (isDBASIC) {
				    // The ranges are offsets from org and half-open, [start, end). The bytes in
				    // them are listed as FCB data and skip the compare and relocation steps below.
				    if (PC >= org + 0x00F2 && PC < org+0x01AD) {
						// dBASIC.SYS is mostly code, but there are some strings in here.
						// Let's just mark them here manually as 'character strings':
				    	outputData(opcode, PC, sbLine, sbASCII);

				    	PC++;
				    	// outputData prints only when a line overflows, so the partial line must
				    	// be flushed when PC reaches the end of the range. Without this, the last
				    	// bytes of the range would be lost.
				    	if (PC==org+0x01AD && sbLine.length() > 0) {
				    		System.out.println(sbLine.toString());
				    		System.out.println(sbASCII.toString());
				    	}
				    	
				    	continue;
				    } else if (PC >= org + 0x01C0 && PC < org+0x01F9) {
							// dBASIC.SYS is mostly code, but there are some strings in here.
							// Let's just mark them here manually as 'character strings':
						    	outputData(opcode, PC, sbLine, sbASCII);

						    	PC++;
						    	if (PC==org+0x01F9 && sbLine.length() > 0) {
						    		System.out.println(sbLine.toString());
						    		System.out.println(sbASCII.toString());
						    	}
						    	
						    	continue;
				    } else if (PC >= org + 0x0A83 && PC < org+0x0A90) {
							// dBASIC.SYS is mostly code, but there are some strings in here.
							// Let's just mark them here manually as 'character strings':
						    	outputData(opcode, PC, sbLine, sbASCII);

						    	PC++;
						    	if (PC==org+0x0A90 && sbLine.length() > 0) {
						    		System.out.println(sbLine.toString());
						    		System.out.println(sbASCII.toString());
						    	}
						    	
						    	continue;
				    } else if (PC >= org + 0x0AA5 && PC < org+0x0B28) {
						// dBASIC.SYS is mostly code, but there are some strings in here.
						// Let's just mark them here manually as 'character strings':
					    	outputData(opcode, PC, sbLine, sbASCII);

					    	PC++;
					    	if (PC==org+0x0B28 && sbLine.length() > 0) {
					    		System.out.println(sbLine.toString());
					    		System.out.println(sbASCII.toString());
					    	}
					    	
					    	continue;
				    } else if (PC >= org + 0x0B59 && PC < org+0x0BC3) {
						// dBASIC.SYS is mostly code, but there are some strings in here.
						// Let's just mark them here manually as 'character strings':
					    	outputData(opcode, PC, sbLine, sbASCII);

					    	PC++;
					    	if (PC==org+0x0BC3 && sbLine.length() > 0) {
					    		System.out.println(sbLine.toString());
					    		System.out.println(sbASCII.toString());
					    	}
					    	
					    	continue;
				    } else if (PC >= org + 0x0BE9 && PC < org+0x0CE5) {
						// dBASIC.SYS is mostly code, but there are some strings in here.
						// Let's just mark them here manually as 'character strings':
					    	outputData(opcode, PC, sbLine, sbASCII);

					    	PC++;
					    	if (PC==org+0x0CE5 && sbLine.length() > 0) {
					    		System.out.println(sbLine.toString());
					    		System.out.println(sbASCII.toString());
					    	}
					    	
					    	continue;
				    }
				}

		        // Only the opcode byte is logged here; operand differences are logged with PC+1
		        // further down.
		        if (opcodeCompare != opcode) {
		        	pw.println("offset\t$" + Integer.toHexString(PC)+"\topcode\t"+Integer.toHexString(opcodeCompare)+" <> "+Integer.toHexString(opcode));
		        }
				
				// offset added to the 16-bit operand of relocatable instructions
				int relocDistance = (-12*1024)-256;
				int reloc = 0;
				
				// instructions whose 16-bit operand may be relocated:
				if (
						(opcode==0xCE) || 		// LDX 
						(opcode==0xCC) || 		// LDD
						(opcode==0x8C) || 		// CPX 
						(opcode==0x8E) || 		// LDS
						(code_num_type[opcode * 3 + 2] == TYPE_EXTEND) 	// extended addressing
						
					) reloc = relocDistance;

				// left-align the address
				System.out.printf("$%04X\t", PC);

				// left-align op-code
				System.out.printf("$%02X ", opcode);

				// Each opcode has three table entries. For example, JSR $BD gives idx 567, nBytes
				// at 568 and the type at 569.
				int idx = opcode * 3;
				int nBytes = code_num_type[idx + 1];
				// nType is needed before the validity check below because "#" is appended for
				// immediate types.
				int nType = code_num_type[idx + 2];

				// left-align Hitachi assembly language mnemonic:
				sbLine.setLength(0);
				sbASCII.setLength(0);
				
				sbLine.append("\t");
				sbLine.append(mnemo[opcode]);
				sbLine.append("\t");
				
				// Branches are typed IMMED in the table, so their offset is also printed with "#".
				if (nType==TYPE_IMMED)  {
					// immediate operand
					sbLine.append("#");

				}
				
				// The first column holds the opcode itself as a signed byte, so $80-$FF appear as
				// negative values and only 0 marks an invalid entry. An invalid byte advances PC
				// by one and prints no operand.
				if (code_num_type[idx] == 0) {
					System.out.println("; no valid op-code");
					PC++;
					continue;
				}
				
				if (nBytes == 1) {
					// left-align 3 bytes
					System.out.print("        ");
					// $39 is RTS; a separator line marks the end of a routine in the listing.
					if (opcode == 0x39) {
						sbLine.append("\n     \t; -------------------------");
					}
				} else if (nBytes == 2) {
					// Not masked, so end of file yields -1 here.
					int arg = is.read();
					int argCompare = isCompare.read();
					if (argCompare != arg) {
			        	pw.println("offset\t$" + Integer.toHexString(PC+1)+"\t1\tbyte\t"+Integer.toHexString(argCompare)+" <> "+Integer.toHexString(arg));
			        }
					
					// Keeps the byte counter in step with the extra byte read.
					i++;
					System.out.printf("$%02X ", arg);
					// The padding keeps the mnemonic column aligned: 1-, 2- and 3-byte forms all
					// print 8 characters after the opcode.
					System.out.print("    "); // left-align next 2 bytes
					sbLine.append(String.format("$%02X",arg));

					// The relative offset counts from the address after the instruction, so the
					// target is PC+2+offset. For example, $FE at $3000 becomes -2 and targets
					// $3000.
					if (((opcode&0xF0) == 0x20) || (opcode == 0x8D)) {
						// branch instruction
						sbLine.append("\t\t; jump ");
						
						// Two's-complement conversion of the offset byte, e.g. $FE (254) becomes
						// -2.
						if (arg > 127) {
							arg = arg - 256;
							sbLine.append("back");
						} else {
							sbLine.append("foreward");
						}
						sbLine.append(String.format(" by %d", arg));
						// nBytes is 2 for every branch, so this is PC+2+offset.
						sbLine.append(String.format(" to $%04X", PC+nBytes+arg));
					}
				} else if (nBytes == 3) {
					int argHi = is.read();
					int argHiCompare = isCompare.read();
					i++;
					int argLo = is.read();
					int argLoCompare = isCompare.read();		
					i++;
					
					// The high byte comes first. For example, $FF $4F gives $FF4F = 65359, which
					// matches the DSPSCR entry.
					int arg = 256*argHi+argLo;
					int argCompare = 256*argHiCompare+argLoCompare;
					if (argCompare != arg) {
			        	pw.println("offset\t$" + Integer.toHexString(PC+1)+"\t2\tbytes\t"+Integer.toHexString(argCompare)+" <> "+Integer.toHexString(arg));
			        }
					
					// Only operands strictly between $0E40 and $8000 are shifted. Any other value
					// is printed as read, and reloc is cleared so no RELOCATED marker appears. For
					// opcodes outside the list above, reloc is already 0, so this has no effect on
					// them.
					if ((arg < 0x8000) && (arg > 0x0E40)) {
						arg = arg + reloc;
					} else {
						// operand outside the relocated range: keep it unchanged
						reloc = 0;
					}
					
					System.out.printf("$%02X ", argHi);
					System.out.printf("$%02X ", argLo);
					
					// name known system routines called via JSR:
					if (opcode==0xBD) {
						// Lookup happens after relocation. Table addresses are all above $8000, so
						// they are never shifted.
						boolean notFound = true;
						for (SysAddress sys : sysAddress) {
							if (sys.address == arg) {
								sbLine.append(sys.name);
								notFound = false;
								break;				
							}
						}
						// Addresses not in the table print as plain hex.
						if (notFound) {
							sbLine.append(String.format("$%04X",arg));
						}
					} else if ((nType == TYPE_DIRECT) || (nType == TYPE_INDEX)) {
						// AIM, OIM, EIM and TIM: the immediate mask, then the direct address or the offset
						sbLine.append(String.format("#$%02X,$%02X",argHi,argLo));
					} else {					
						sbLine.append(String.format("$%04X",arg));
					}
				}

				// The ",X" suffix follows the operand, e.g. "$05,X".
				if (nType == TYPE_INDEX) {
					// indexed addressing
					sbLine.append(",X");
				}
				
				System.out.print(sbLine.toString());
				sbLine.setLength(0);
				
				// The marker is shown only when an operand was actually shifted.
				if (reloc != 0) {
					System.out.print("\t[RELOCATED]\t<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
				}

				System.out.println();
				// Steps past the operand bytes already consumed, matching the i increments.
				PC += nBytes;		
			}
			// Bytes after the code region are printed only when a line fills, so the last line is printed here.
			if (PC > org + codeLength && sbLine.length() > 0) {
				System.out.println(sbLine.toString());
				System.out.println(sbASCII.toString());
			}
			System.out.println("     \t; ----------------------------------------");
			// Prints the address following the last byte read.
			System.out.printf("$%04X\n", PC);
            is.close();
            isCompare.close();
            pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void outputData(int opcode, int PC, StringBuilder sbLine, StringBuilder sbASCII) {

		// A line is flushed before the next byte is added once it exceeds 72 characters. The
		// header "$XXXX\tFCB" is 8 characters and each byte adds 4, so each line holds 17 bytes
		// (8+4*17 = 76).
		if (sbLine.length() > 72) {
			System.out.println(sbLine.toString());
			System.out.println(sbASCII.toString());
			sbLine.setLength(0);
			sbASCII.setLength(0);
		}
		
		// Each new FCB line starts with the address of its first byte, so a flushed line always
		// begins with its own address.
		if (sbLine.length() == 0) {
			sbLine.append(String.format("$%04X\t", PC));
			sbLine.append("FCB");
			sbASCII.append("     \t;  ");
		}
		
		sbLine.append(String.format(" $%02X", opcode));
		sbASCII.append(" '");
		// Only codes 32..127 are shown as characters; all others print as '.'.
		if (opcode > 31 && opcode < 128)
			sbASCII.append((char)opcode);
		else
			sbASCII.append('.');
		sbASCII.append("'");
	}
	
	
	public static void main(String[] args) throws IOException {
		
		int org = 0x0000;
		int length = 128;
		
		H6301DisAssembler theDisassembler = new H6301DisAssembler();
		String fileName = "D:\\Users\\Jane Doe\\workspace\\HX-20\\boot80.sys";
		org = 0x086A;
		length=0x00B6;

		fileName = "D:\\Users\\Jane Doe\\workspace\\HX-20\\dbasic.sys";
		org = 0x5F00;
		length=0x1135;

		// The later assignments override the earlier ones, so the call uses the last file name,
		// org and length. With these values, decoding runs up to $2FC1+$103E = $3FFF.
		org = 0x2FC1;
		length = 0x103E;
		
		theDisassembler.disassemble(fileName, org, length);
	}
}
