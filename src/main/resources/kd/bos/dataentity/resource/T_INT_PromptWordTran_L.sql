-- Translations of the platform's own strings, as ResManager.loadKDString reads them for a language other than zh_CN
-- (PromptWordCache, route basedata of a data centre): FResID is the resource id the code names, FLocaleID the language.
CREATE TABLE IF NOT EXISTS T_INT_PromptWordTran_L (
  FPKID VARCHAR(36) NOT NULL PRIMARY KEY,
  FResID VARCHAR(50) NOT NULL,
  FLocaleID VARCHAR(10) NOT NULL,
  FTranslation VARCHAR(200)
);
DELETE FROM T_INT_PromptWordTran_L WHERE FPKID = '002032030018022-en_US';
INSERT INTO T_INT_PromptWordTran_L (FPKID, FResID, FLocaleID, FTranslation) VALUES ('002032030018022-en_US', '002032030018022', 'en_US', 'The data you are reading does not exist in the system, it may have been deleted!');
