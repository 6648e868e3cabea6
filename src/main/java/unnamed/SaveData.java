/*
 * Persists six per-mode statistic records of 180 bytes and one 18-byte global record through
 * SaveRecords slots 1 to 7. load() must run first: it fills records, creating default records
 * where storage has none, and then globalData, which the recording methods index without null
 * checks. recordGame updates the record for SpriteList.mode after a game, updateAverages folds six
 * values into per-level averages, and recordScore and saveGlobals copy counters and
 * LevelController/GameMain settings into the global record. Every multi-byte value is stored as
 * 16-bit little-endian.
 */
package unnamed;

import java.util.Calendar;

public final class SaveData
{
  public static int tickTotal;
  /**
   * Sum of the grades passed to recordScore, reset to zero by recordGame; it wraps as a short.
   */
  public static short gradeTotal = 0;
  /**
   * Indexed by SpriteList.mode; record i is stored in slot i+1.
   */
  public static byte[][] records = new byte[6][];
  public static long timeMillis;
  public static int wins;
  public static int losses;
  /**
   * Stored in slot 7; its byte layout is listed at saveGlobals.
   */
  public static byte[] globalData;
  
  public static void addTicks(int ticks)
  {
    tickTotal += ticks;
  }
  
  public static int readUnsignedByte(int recordIndex, int offset)
  {
    return records[recordIndex][offset] & 0xFF;
  }
  
  /**
   * Unsigned 16-bit little-endian: bytes 0x34 then 0x12 give 0x1234.
   */
  public static int readShort(int recordIndex, int offset)
  {
    return readUnsignedByte(recordIndex, offset) | readUnsignedByte(recordIndex, offset + 1) << 8;
  }
  
  public static void writeByte(int recordIndex, int offset, int value)
  {
    records[recordIndex][offset] = ((byte)(value & 0xFF));
  }
  
  /**
   * Keeps only the low 16 bits, low byte first, matching readShort.
   */
  private static void writeShort(int recordIndex, int offset, int value)
  {
    records[recordIndex][offset] = ((byte)(value & 0xFF));
    records[recordIndex][(offset + 1)] = ((byte)(value >> 8 & 0xFF));
  }
  
  public static void load()
  {
    int i = 0;
    for (; i < 6; i++)
    {
      records[i] = SaveRecords.read(i + 1);
      if (records[i] == null)
      {
        // Byte 179 starts at 1, the value recordGame compares with level+1 before raising it.
        records[i] = new byte[180];
        records[i][179] = 1;
      }
    }
    loadGlobals();
  }
  
  /**
   * Record layout used here: 0–11 game count per grade 0–5, 12–19 game count per level 0–3, 20–27
   * best time per level with day, month and year minus 2000 at 28, 32 and 36 plus level, 40–119
   * ten recent times per level, 172 summed time/10. The record is saved to slot mode+1 at the end.
   */
  public static void recordGame(int time, int grade)
  {
    gradeTotal = 0;
    int record;
    int offset = readShort(record = SpriteList.mode, 0 + (grade << 1));
    writeShort(record, 0 + (grade << 1), offset + 1);
    offset = readShort(record, 12 + (SpriteList.level << 1));
    writeShort(record, 12 + (SpriteList.level << 1), offset + 1);
    if (SpriteList.state == 1) {
      writeByte(record, 177, grade);
    }
    int field = 20 + (SpriteList.level << 1);
    offset = readShort(record, field);
    // A stored zero means no best time yet, so the first result always becomes the best.
    if ((offset == 0) || (time < offset))
    {
      writeShort(record, field, time);
      Calendar c = Calendar.getInstance();
      // Calendar fields 5, 2 and 1 are DAY_OF_MONTH, zero-based MONTH and YEAR.
      int day = c.get(5);
      int monthField = c.get(2);
      int yearField = c.get(1);
      writeByte(record, 28 + SpriteList.level, day);
      writeByte(record, 32 + SpriteList.level, monthField);
      writeByte(record, 36 + SpriteList.level, yearField - 2000);
    }
    
    // shift the last ten results one slot down and append the new one
    offset = 40 + SpriteList.level * 10 * 2;
    // Each level owns ten slots from 40 + level*20; nine copies move every slot one place earlier,
    // dropping the oldest, and the new time goes to the last slot (offset 58 for level 0).
    int i = 0;
    for (; i < 9; offset += 2)
    {
      writeShort(record, offset, readShort(record, offset + 2));
      
      i++;
    }
    writeShort(record, offset, time);
    int delta = time / 10;
    writeShort(record, 172, readShort(record, 172) + delta);
    if ((SpriteList.state == 1) || (SpriteList.state == 3))
    {
      // Grades 0 to 5 give 10, 8, 6, 4, 2 and 0 points, later scaled by level+1, so grade 1 at
      // level 2 gives 8*3 = 24.
      switch (grade)
      {
      case 0: 
        LevelController.gradePoints = 10;
        break;
      case 1: 
        LevelController.gradePoints = 8;
        break;
      case 2: 
        LevelController.gradePoints = 6;
        break;
      case 3: 
        LevelController.gradePoints = 4;
        break;
      case 4: 
        LevelController.gradePoints = 2;
        break;
      case 5: 
        LevelController.gradePoints = 0;
      }
      // Grades are stored plus one in bytes 120 to 122 so that zero can mean none recorded.
      if (SpriteList.state == 1)
      {
        if (LevelController.currentLevel < 6)
        {
          writeByte(record, 120, (byte)(grade + 1));
        }
        else
        {
          writeByte(record, 121, (byte)(grade + 1));
        }
      }
      else {
        writeByte(record, 122, (byte)(grade + 1));
      }
      LevelController.gradePoints *= (SpriteList.level + 1);
    }
    else if ((SpriteList.state == 0) && (grade <= 1))
    {
      int max = readUnsignedByte(SpriteList.mode, 179);
      int current = readUnsignedByte(SpriteList.mode, 178);
      // Byte 179 rises by one only when this game's level+1 equals it and it is still below byte
      // 178.
      if ((max == SpriteList.level + 1) && (max < current))
      {
        writeByte(SpriteList.mode, 179, max + 1);
      }
    }
    switch (SpriteList.state)
    {
    case 0: 
      LevelController.characterIndex = globalData[13];
      saveGlobals();
      break;
    case 1: 
      // Decrements only while non-negative, so the count can reach -1 but never goes lower.
      if (LevelController.retriesLeft >= 0)
      {
        LevelController.retriesLeft = (byte)(LevelController.retriesLeft - 1);
        saveGlobals();
      }
      break;
    case 3: 
      writeByte(record, 174, grade);
      offset = readUnsignedByte(record, 175);
      // Byte 175 keeps the lowest grade plus one: stored 3 (grade 2) and new grade 1 give 2 > 1,
      // so 2 is written.
      if ((offset == 0) || (offset - 1 > grade)) {
        writeByte(record, 175, grade + 1);
      }
      break;
    }
    SaveRecords.save(record + 1, records[record]);
  }
  
  /**
   * Does nothing while SpriteList.running. Each of the six averages at 124 + level*12 is weighted
   * by the game count at 12 + level*2, which is read but not changed: count 3, old 40 and new 60
   * give (120+60)/4 = 45, truncated by integer division.
   */
  public static void updateAverages(int threshold0, int threshold1, int threshold2, int threshold3, int threshold4, int threshold5)
  {
    if (SpriteList.running) {
      return;
    }
    int record;
    int count = readShort(record = SpriteList.mode, 12 + (SpriteList.level << 1));
    int offset = SpriteList.level * 6 * 2;
    // running averages over all recorded games
    int average = (count * readShort(record, 0x7C + offset) + threshold0) / (count + 1);
    writeShort(record, 0x7C + offset, average);
    average = (count * readShort(record, 0x7E + offset) + threshold1) / (count + 1);
    writeShort(record, 0x7E + offset, average);
    average = (count * readShort(record, 0x80 + offset) + threshold2) / (count + 1);
    writeShort(record, 0x80 + offset, average);
    average = (count * readShort(record, 0x82 + offset) + threshold3) / (count + 1);
    writeShort(record, 0x82 + offset, average);
    average = (count * readShort(record, 0x84 + offset) + threshold4) / (count + 1);
    writeShort(record, 0x84 + offset, average);
    average = (count * readShort(record, 0x86 + offset) + threshold5) / (count + 1);
    writeShort(record, 0x86 + offset, average);
    SaveRecords.save(record + 1, records[record]);
  }
  
  /**
   * Global layout: 0–1 wins, 2–3 losses, 4 currentLevel, 5 bonusIndex, 6–7 timeMillis in seconds,
   * 8 retriesLeft, 9 bestRank, 10 language, 11–12 sound flags, 13 characterIndex, 14–15
   * levelScore, 16–17 levelProgress.
   */
  public static void saveGlobals()
  {
    globalData[0] = ((byte)(wins & 0xFF));
    globalData[1] = ((byte)(wins >> 8 & 0xFF));
    globalData[2] = ((byte)(losses & 0xFF));
    globalData[3] = ((byte)(losses >> 8 & 0xFF));
    // Only whole seconds survive, and only their low 16 bits.
    int totalSeconds = (int)(timeMillis / 1000L);
    globalData[6] = ((byte)(totalSeconds & 0xFF));
    globalData[7] = ((byte)(totalSeconds >> 8 & 0xFF));
    globalData[4] = ((byte)(LevelController.currentLevel & 0xFF));
    globalData[5] = ((byte)(LevelController.bonusIndex & 0xFF));
    globalData[8] = LevelController.retriesLeft;
    globalData[10] = ((byte)(GameMain.selectedLanguage & 0xFF));
    globalData[9] = ((byte)LevelController.bestRank);
    globalData[14] = ((byte)(LevelController.levelScore & 0xFF));
    globalData[15] = ((byte)(LevelController.levelScore >> 8 & 0xFF));
    globalData[16] = ((byte)(LevelController.levelProgress & 0xFF));
    globalData[17] = ((byte)(LevelController.levelProgress >> 8 & 0xFF));
    globalData[11] = ((byte)(GameMain.soundPlayer.prepared ? 1 : 0));
    globalData[12] = ((byte)(GameMain.soundPlayer.looping ? 1 : 0));
    // Outside these phase and state combinations byte 13 keeps its stored value.
    if ((SpriteList.phase != 0) && ((SpriteList.state == 1) || (SpriteList.state == 3) || (SpriteList.state == 4) || (SpriteList.state == 0))) {
      globalData[13] = LevelController.characterIndex;
    }
    SaveRecords.save(7, globalData);
  }
  
  private static void loadGlobals()
  {
    globalData = SaveRecords.read(7);
    if (globalData == null)
    {
      // Level, bonus and rank default to -1, which saveGlobals writes as 0xFF and loading
      // sign-extends back to -1; retries, language, sound flags and character keep their in-memory
      // values.
      globalData = new byte[18];

      wins = 0;
      losses = 0;
      LevelController.currentLevel = -1;
      LevelController.bonusIndex = -1;
      LevelController.bestRank = -1;
      LevelController.levelScore = 0;
      LevelController.levelProgress = 0;
      timeMillis = 0L;
    }
    else
    {
      wins = (globalData[0] & 0xFF | (globalData[1] & 0xFF) << 8);
      losses = (globalData[2] & 0xFF | (globalData[3] & 0xFF) << 8);
      // Restored time has one-second resolution.
      timeMillis = ((globalData[6] & 0xFF | (globalData[7] & 0xFF) << 8) * 1000);
      LevelController.currentLevel = globalData[4];
      LevelController.bonusIndex = globalData[5];

      LevelController.retriesLeft = ((byte) (globalData[8] & 0xff));
      LevelController.bestRank = ((byte) (globalData[9] & 0xff));
      GameMain.selectedLanguage = ((byte) (globalData[10] & 0xff));
      LevelController.levelScore = (globalData[14] & 0xff | (globalData[15] & 0xff) << 8);
      GameMain.soundPlayer.prepared = (globalData[11] == 1 ? true : false);
      GameMain.soundPlayer.looping = (globalData[12] == 1 ? true : false);
      LevelController.levelProgress = (globalData[16] & 0xff | (globalData[17] & 0xff) << 8);
      LevelController.characterIndex = globalData[13];
    }
  }
  
  /**
   * Grades 0 to 2 count as wins and higher grades as losses. In states 0 and 4 characterIndex is
   * first reset from byte 13, so saveGlobals writes the stored value back.
   */
  public static void recordScore(int grade)
  {
    gradeTotal = ((short)(gradeTotal + grade));
    if (grade <= 2) {
      wins += 1;
    } else {
      losses += 1;
    }

    if ((SpriteList.state == 0) || (SpriteList.state == 4)) {
      LevelController.characterIndex = globalData[13];
    }
    saveGlobals();
  }
}
