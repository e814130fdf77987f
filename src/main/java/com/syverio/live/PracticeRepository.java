/* SKELETON: to be completed. */
package com.syverio.live;

import com.syverio.live.core.PracticeGame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class PracticeRepository {
  PracticeRepository(File directory) {}
  List<PracticeGame> load() throws Exception { return new ArrayList<>(); }
  void save(List<PracticeGame> games) throws Exception {}
}
