/**
 * Builds two parallel tables indexed by skill id. skillNames gives each of the 29 skills a name
 * and a short description, and the constructor fills skillParams with one six-byte row per skill.
 * The first byte of each row equals its row index, so an id read from a row can also index
 * skillNames.
 */
public final class SkillTable {
   /**
    * Each inner pair is {name, description}, and the order of the pairs must stay aligned with the
    * rows of skillParams.
    */
   String[][] skillNames = new String[][]{{"石化术", "对方变成石头"}, {"雷电斩", "雷电系伤害"}, {"火云气", "火焰系伤害"}, {"冰尖柱", "冰冻系伤害"}, {"腐尸气", "毒素系伤害"}, {"摄魂术", "催眠敌人"}, {"魔法回复", "回复魔法"}, {"生命回复", "回复体力"}, {"净化术", "净化身上"}, {"沉默术", "敌人不能用技能"}, {"目盲术", "降低敌人敏捷"}, {"魔法强化", "强化角色魔法值"}, {"体质强化", "强化角色体力"}, {"攻击强化", "强化角色攻击"}, {"防御强化", "强化角色防御"}, {"敏捷强化", "强化角色敏捷"}, {"抗火强化", "强化角色火焰抗性"}, {"抗电强化", "强化角色电系抗性"}, {"抗冻强化", "强化角色冰冻抗性"}, {"腐蚀强化", "强化角色毒素抗性"}, {"魔法盾", "保护角色不受魔法伤害"}, {"精神强化", "拥有两次行动机会"}, {"体质削弱", "削弱敌人攻击"}, {"敏捷削弱", "削弱敌人敏捷"}, {"防御削弱", "削弱敌人防御"}, {"抗火削弱", "削弱敌人火抗"}, {"抗电削弱", "削弱敌人电抗"}, {"抗寒削弱", "削弱敌人冰抗"}, {"腐蚀削弱", "削弱敌人毒抗"}};
   byte[][] skillParams;

   public SkillTable() {
      byte[][] params = new byte[29][];
      byte[] firstSkill = new byte[]{0, 0, 0, 0, 0, 1};
      params[0] = firstSkill;
      params[1] = new byte[]{1, 20, 0, 0, 0, 1};
      params[2] = new byte[]{2, 20, 0, 0, 0, 1};
      params[3] = new byte[]{3, 20, 0, 0, 0, 1};
      params[4] = new byte[]{4, 10, 0, 0, 0, 1};
      params[5] = new byte[]{5, 0, 0, 0, 0, 1};
      params[6] = new byte[]{6, 40, 0, 0, 0, 0};
      params[7] = new byte[]{7, 40, 0, 0, 0, 0};
      params[8] = new byte[]{8, 0, 0, 0, 0, 0};
      params[9] = new byte[]{9, 0, 0, 0, 0, 1};
      params[10] = new byte[]{10, 0, 0, 0, 0, 1};
      // Rows 11 to 19 and 24 to 28 have a nonzero third byte. Its values 1 to 4 and 9 to 13 are
      // stat indices that Hero.loadBaseStats also fills.
      params[11] = new byte[]{11, 0, 1, 0, 0, 0};
      params[12] = new byte[]{12, 0, 2, 0, 0, 0};
      params[13] = new byte[]{13, 0, 3, 0, 0, 0};
      params[14] = new byte[]{14, 0, 4, 0, 0, 0};
      params[15] = new byte[]{15, 0, 9, 0, 0, 0};
      params[16] = new byte[]{16, 0, 10, 0, 0, 0};
      params[17] = new byte[]{17, 0, 11, 0, 0, 0};
      params[18] = new byte[]{18, 0, 12, 0, 0, 0};
      params[19] = new byte[]{19, 0, 13, 0, 0, 0};
      params[20] = new byte[]{20, 0, 0, 0, 0, 0};
      params[21] = new byte[]{21, 0, 0, 0, 0, 0};
      params[22] = new byte[]{22, 0, 0, 0, 0, 1};
      params[23] = new byte[]{23, 0, 0, 0, 0, 1};
      params[24] = new byte[]{24, 0, 4, 0, 0, 1};
      params[25] = new byte[]{25, 0, 10, 0, 0, 1};
      params[26] = new byte[]{26, 0, 11, 0, 0, 1};
      params[27] = new byte[]{27, 0, 12, 0, 0, 1};
      params[28] = new byte[]{28, 0, 13, 0, 0, 1};
      // The field is assigned only after all 29 rows are filled, so no row is null after
      // construction.
      this.skillParams = params;
   }
}
