package com.garmin.monkeybrains.codepaging;

import com.garmin.monkeybrains.codepaging.instructions.CodeElement;
import com.garmin.monkeybrains.codepaging.instructions.Instruction;
import com.garmin.monkeybrains.codepaging.instructions.Label;
import com.garmin.monkeybrains.codepaging.instructions.LocalBranchInstruction;
import com.garmin.monkeybrains.codepaging.instructions.ValuePushInstruction;
import com.garmin.monkeybrains.compiler2.CompilerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a block of code parsed from the extended code section of assembly code.
 *
 * This class is a container for a list of assembly code elements that can be partitioned into
 * code pages. The resulting pages should not contain branches that jump outside of the page.
 */
public class ExtendedCodeBlock {
  private final CodePageGenerator mGenerator;
  private final int mPageSize;
  /**
   * Pages accumulate across the repeated partition(int, Set) calls and are never cleared.
   */
  private final List<ExtendedCodePage> mPages;
  /**
   * Not final: transformBranches replaces this list, and createCandidateLabels edits it in place.
   */
  private List<CodeElement> mCode;
  /**
   * Numbers the labels added after long jumps, so each name stays unique.
   */
  private int mLongJumpLabels;

  public ExtendedCodeBlock(CodePageGenerator generator, int pageSize) {
    mGenerator = generator;
    mPageSize = pageSize;
    mCode = new ArrayList<>();
    mPages = new ArrayList<>();
  }

  public void addCode(CodeElement code) {
    mCode.add(code);
  }

  /**
   * Partitions the list of code elements into a list of partitioned code pages.
   *
   * <p>The order to partition and validate the code:
   * 1. Replace all branches that may violate the page size with a long jump using LGOTO.
   * 2. Create a set of all labels that can be used to create partitions. This implementation only
   *    handles cases where assembly code pages are split into sequential partitions. The candidate
   *    label set is made of labels that are neither jumped over by a forward branch nor inside the
   *    range of a backward branch.
   * 3. Repeatedly iterate through the list of code elements and add items to a list. If a set of
   *    code exceeds the page size, create a new partition with the elements up to the most recent
   *    label not yet part of the partition. Repeat this step until all code elements have been
   *    partitioned.
   * 4. If the list of candidate labels was not enough to partition the code, create a new set of
   *    candidate labels. Note, this will modify more elements in the extended code section.
   *
   * @return The list of partitioned pages, or null if a long jump could not be created.
   * @throws com.garmin.monkeybrains.compiler2.CompilerException Throws if we could not successfully
   * partition or validate the partitions.
   */
  public List<ExtendedCodePage> partition() throws CompilerException {
    // First pass to modify all branches that could jump off the page with a long jump.
    mCode = transformBranches();
    // Null propagates a JSR that could not become a long jump. The error was already reported
    // through the generator.
    if (mCode == null) {
      return null;
    }

    // Calculate a set of candidate labels.
    Set<Label> newLabels = getCandidateLabels();

    int pageStart = 0;
    while(pageStart < mCode.size()) {
      // Each call either consumes everything or stops where no candidate label fits. Pages built
      // before that point are kept, and partitioning resumes at the returned index with the
      // enlarged label set.
      int nextPageStart = partition(pageStart, newLabels);
      pageStart = nextPageStart;
      if (pageStart < mCode.size()) {
        // If the partitioning process failed, we need to set a new list of candidate labels.
        Set<Label> labels = createCandidateLabels(nextPageStart);
        if (labels == null) {
          return null;
        }
        newLabels.addAll(labels);
      }
    }

    // Fail if we have jumps outside of the page.
    for (ExtendedCodePage page : mPages) {
      // Validation runs only after all pages exist, because a branch may target any label in its
      // own page.
      page.validate();
    }

    return mPages;
  }

  /**
   * Partitions the list of code elements into a list of partitioned code pages.
   *
   * <p>Iterates through the list of code elements and add items to a list. If a set of code exceeds
   * the page size, create a new partition with the elements up to the most recent label not yet part
   * of the partition.
   *
   * @param start The starting index in the list of code elements to begin partitioning.
   * @param candidateLabels A list of labels that can be used to partition the code.
   * @return The first index of the code elements that was not partitioned.
   */
  private int partition(int start, Set<Label> candidateLabels) {
    // curPageSize is the running size since pageStartIndex. labelPageSize is that size at the last
    // candidate label. For example, with mPageSize 10, a label reached at 3 followed by sizes 4
    // and 5 overflows at 12. A page of size 3 then ends at the label, and 9 carries into the next
    // page.
    int curPageSize = 0;

    // These are the indices for the code elements in the current page.
    int labelIndex = -1;
    int labelPageSize = 0;
    int pageStartIndex = start;

    for (int i = start; i < mCode.size(); i++) {
      CodeElement elm = mCode.get(i);
      curPageSize += elm.getSize();
      if (curPageSize > mPageSize) {
        // If we haven't seen any labels yet, fail.
        if (labelIndex == -1) {
          // With no candidate label since the page start, no split point exists. The caller must
          // create new labels from this index.
          return pageStartIndex;
        }

        // Create a new page from the current code elements.
        ExtendedCodePage newPage = new ExtendedCodePage(
            labelPageSize, mCode.subList(pageStartIndex, labelIndex + 1));
        mPages.add(newPage);

        // Reset indices.
        pageStartIndex = labelIndex + 1;
        labelIndex = -1;

        curPageSize -= labelPageSize;
        // Only read again after a new candidate label overwrites it, because labelIndex is reset
        // to -1.
        labelPageSize = curPageSize;
      }

      // The current element is a label. Save it's position if it is a candidate label.
      if (elm instanceof Label && candidateLabels.contains(elm)) {
        labelPageSize = curPageSize;
        labelIndex = i;
      }
    }

    // If we have any code left over, add to page block.
    if (pageStartIndex != mCode.size()) {
      ExtendedCodePage newPage = new ExtendedCodePage(
          curPageSize, mCode.subList(pageStartIndex, mCode.size()));
      mPages.add(newPage);
      return mCode.size();
    }

    // Reached only when pages ended exactly at the list end, so this equals mCode.size().
    return pageStartIndex;
  }

  /**
   * Iterates through the list of code elements and replaces all BT, BF, and GOTO instructions that
   * may jump off of the partitioned page with a long jump using LGOTO.
   *
   * <p>A long JSR is not transformed; an error is reported about the invalid call instead.
   *
   * @return A list of code elements with long branches, or null if a JSR could not be transformed.
   */
  private List<CodeElement> transformBranches() throws CompilerException {
    List<CodeElement> result = new ArrayList<>();

    for (int i = 0; i < mCode.size(); i++) {
      CodeElement elm = mCode.get(i);
      if (elm instanceof LocalBranchInstruction) {
        LocalBranchInstruction branch = (LocalBranchInstruction) elm;

        // Calculate the size of the branch. If larger than the page size, replace it with a long jump.
        Label branchLabel = branch.getLabel();
        // The span includes both the branch and its target. For example, a branch at index 5
        // targeting index 2 sums elements 2 through 5. Indices refer to the untransformed list,
        // and indexOf finds the first equal label.
        int branchIndex = mCode.indexOf(branchLabel);
        int size = 0;
        int start = Math.min(branchIndex, i);
        int end = Math.max(branchIndex, i);
        for (int j = start; j <= end; j++) {
          size += mCode.get(j).getSize();
        }
        if(size > mPageSize) {
          // i indexes the original mCode, which createLongJump reads to find the element after the
          // branch.
          List<CodeElement> toAdd = createLongJump(branch, i);
          if (toAdd == null) {
            return null;
          }
          result.addAll(toAdd);
        } else {
          result.add(branch);
        }
      } else {
        result.add(elm);
      }
    }
    return result;
  }

  /**
   * Iterates through the list of code elements and returns a set of labels that may be used to
   * partition code into pages.
   *
   * <p>Labels jumped over by a forward branch are skipped. If we find a backward branch, all labels
   * between its target and the branch are removed from the set.
   *
   * @return A list of labels that may be used to partition the code.
   */
  private Set<Label> getCandidateLabels() {
    Set<Label> candidateLabels = new HashSet<>();
    // This is the furthest forward target seen so far. Labels strictly before it are jumped over,
    // while the target label itself stays eligible.
    int endBranchIndex = -1;

    for(int i = 0; i < mCode.size(); i++) {
      boolean inBranch = endBranchIndex > i;

      CodeElement elm = mCode.get(i);
      if (elm instanceof LocalBranchInstruction) {
        Label branchLabel = ((LocalBranchInstruction) elm).getLabel();
        int labelIndex = mCode.indexOf(branchLabel);

        if (labelIndex > i) {
          // Extend the range of code jumped over by forward branches.
          if (labelIndex > endBranchIndex) {
            endBranchIndex = labelIndex;
          }
        } else {
          // Remove all labels seen if this is a backward branch.
          for (int j = labelIndex; j < i; j++) {
            CodeElement e = mCode.get(j);
            if (e instanceof Label) {
              candidateLabels.remove((Label) e);
            }
          }
        }
      } else if (elm instanceof Label && !inBranch) {
        candidateLabels.add((Label) elm);
      }
    }

    return candidateLabels;
  }

  /**
   * Iterates through the list of code elements and returns a set of labels that may be used to
   * partition code into pages.
   *
   * <p>As we iterate through the code, we build a set of labels as well as the branch instructions
   * that cross each label. Labels crossed by a JSR are excluded.
   *
   * <p>For each label, determine which is the minimum number of branches that would need to be removed
   * for the label to be a valid partition label.
   *
   * @param startIndex The starting index in the list of code elements to start partitioning.
   * @return The set of partitioned labels, or null if a long jump could not be created.
   */
  private Set<Label> createCandidateLabels(int startIndex) throws CompilerException {
    // Build maps of the number of branches to this particular label.
    Map<Label, Set<LocalBranchInstruction>> labelsWithBranches = new HashMap<>();
    // Forward branches whose target has not been reached yet. Each one crosses every label seen
    // while it is pending.
    Set<LocalBranchInstruction> currentBranches = new HashSet<>();

    int size = 0;
    int endIndex = mCode.size() - 1;

    // Calculate the branches pointing to each label.
    for (int i = startIndex; i < mCode.size(); i++) {
      CodeElement element = mCode.get(i);

      // If we go beyond the page size, set the end index of search.
      if (size < mPageSize) {
        size += element.getSize();
      } else if (endIndex > i) {
        endIndex = i;
      }

      if (element instanceof Label) {
        Label label = (Label) element;
        boolean addLabel = true;

        Iterator<LocalBranchInstruction> iter = currentBranches.iterator();
        while(iter.hasNext()) {
          LocalBranchInstruction branch = iter.next();
          // A branch landing on this label is resolved and stops crossing later labels. A pending
          // JSR that crosses it rules the label out.
          if (label.equals(branch.getLabel())) {
            iter.remove();
          } else if (branch.isJsr()) {
            // A pending JSR jumps over this label, so it cannot be used.
            addLabel = false;
          }
        }

        if (addLabel) {
          // The set is copied because currentBranches keeps changing.
          labelsWithBranches.put(label, new HashSet<>(currentBranches));
        }

        // The _func_end label is recorded before scanning stops, so it can still serve as a split
        // point.
        if (element.toString().endsWith("_func_end")) {
          // Stop processing at the end of the function.
          break;
        }
      } else if (element instanceof LocalBranchInstruction) {
        LocalBranchInstruction branch = (LocalBranchInstruction) element;
        Label branchLabel = branch.getLabel();
        int labelIndex = mCode.indexOf(branchLabel);

        if (labelIndex < i) {
          // A backward JSR removes the labels it covers.
          boolean isJsr = branch.isJsr();
          // The covered range may start before startIndex. Labels that were never recorded are
          // skipped by the containsKey check.
          for (int j = labelIndex; j < i; j++) {
            CodeElement e = mCode.get(j);
            if (e instanceof Label) {
              Label label = (Label) e;
              if(isJsr) {
                labelsWithBranches.remove(label);
              } else if (labelsWithBranches.containsKey(label)) {
                // Otherwise, add branch to list and map.
                labelsWithBranches.get(label).add(branch);
              }
            }
          }
        } else {
          currentBranches.add(branch);
        }
      }
    }

    if (labelsWithBranches.isEmpty()) {
      throw new CompilerException("Could not partition code with code page size.");
    }

    // Choose the lowest number of long branches that can be created.
    int minNumTransforms = -1;
    Set<LocalBranchInstruction> branchesToRemove = null;

    // Pick the lowest number of long branches that may be necessary to create a page block.
    int lgotoSize = Instruction.Opcode.LGOTO.getSize();
    // Scanning backward from endIndex prefers the latest label, giving the largest page. Ties keep
    // the later label, since only a strictly smaller count replaces it. size shrinks by each
    // element passed.
    size = 0;
    for (int j = startIndex; j <= endIndex; j++) {
      size += mCode.get(j).getSize();
    }
    for (int i = endIndex; i > startIndex; i--) {
      if (i < endIndex) {
        size -= mCode.get(i + 1).getSize();
      }
      CodeElement element = mCode.get(i);
      if (element instanceof Label) {
        Set<LocalBranchInstruction> branches = labelsWithBranches.get((Label) element);
        if (branches == null) {
          continue;
        }

        int numTransforms = branches.size();

        if (numTransforms < minNumTransforms || minNumTransforms == -1) {
          // When one LGOTO per branch might overflow, only the growth from branches before this
          // label is counted. A GOTO grows by the size difference, while BT and BF gain a whole
          // LGOTO next to their inverted branch.
          if (numTransforms * lgotoSize + size > mPageSize) {
            // Check whether the transformed branches before this label still fit on the page.
            int sizeToTransform = 0;
            for (LocalBranchInstruction branch : branches) {
              if (mCode.indexOf(branch) < i) {
                // A GOTO is replaced, so only the size difference counts.
                if (branch.getOpcode() == Instruction.Opcode.GOTO) {
                  sizeToTransform += lgotoSize - Instruction.Opcode.GOTO.getSize();
                } else {
                  sizeToTransform += lgotoSize;
                }
              }
            }
            if (sizeToTransform + size > mPageSize) {
              continue;
            }
          }

          minNumTransforms = branches.size();
          branchesToRemove = branches;

          // If only one transform is required, stop searching.
          if (minNumTransforms == 1) {
            break;
          }
        }
      }
    }

    if (branchesToRemove == null) {
      throw new CompilerException("Could not partition code with code page size.");
    }

    // Change branches that need long jumps.
    for(LocalBranchInstruction branch : branchesToRemove) {
      // indexOf is looked up afresh for each branch because earlier replacements shift later
      // indices.
      int i = mCode.indexOf(branch);
      List<CodeElement> toAdd = createLongJump(branch, i);
      if (toAdd == null) {
        return null;
      }
      mCode.remove(i);
      mCode.addAll(i, toAdd);
    }

    // Return the new set of candidate labels after removing long branches.
    Set<Label> result = new HashSet<>();
    for (Map.Entry<Label, Set<LocalBranchInstruction>> entry : labelsWithBranches.entrySet()) {
      // A label qualifies once every branch crossing it is long. A label with an empty set
      // qualifies too.
      if (branchesToRemove.containsAll(entry.getValue())) {
        result.add(entry.getKey());
      }
    }

    return result;
  }

  /**
   * Creates a long jump from an instruction.
   *
   * @param branch   The branch to turn into a long jump.
   * @param index    The index that the branch is located in the list of code elements.
   * @return A list of code elements that represent the previous branch as a long jump, or null
   * for a JSR.
   */
  private List<CodeElement> createLongJump(
      LocalBranchInstruction branch, int index) throws CompilerException {
    Label branchLabel = branch.getLabel();
    ValuePushInstruction ljump = new ValuePushInstruction(
        Instruction.Opcode.LGOTO, "@" + branchLabel.toString());
    List<CodeElement> result = new ArrayList<>();

    switch (branch.getOpcode()) {
      case BT:
      case BF:
        // Add inverse branch with the next code element as the jump location and a LGOTO to the
        // original branch jump location.
        CodeElement next = mCode.get(index + 1);

        // Reuse the next element when it is a label.
        if (next instanceof Label) {
          Label jumpToLabel =  (Label) next;
          LocalBranchInstruction newBranch = new LocalBranchInstruction(
              branch.getOpcode() == Instruction.Opcode.BF ?
                  Instruction.Opcode.BT : Instruction.Opcode.BF, jumpToLabel);
          result.add(newBranch);
          result.add(ljump);
        } else {
          // Otherwise add a new label after the LGOTO for the inverse branch.
          Label jumpToLabel = new Label(String.format("<long_jump%d>", mLongJumpLabels++));
          result.add(new LocalBranchInstruction(
              branch.getOpcode() == Instruction.Opcode.BF ?
                  Instruction.Opcode.BT : Instruction.Opcode.BF, jumpToLabel));
          result.add(ljump);
          result.add(jumpToLabel);
        }
        break;
      case GOTO:
        result.add(ljump);
        break;
      case JSR:
        // A JSR is never widened. The error goes to the finally location when known, and null
        // makes the whole partition give up.
        if (!mGenerator.addJsrError(branchLabel)) {
          throw new CompilerException("Could not partition code. Try-catch-finally branch exceeds code page size.");
        }
        return null;
      default:
        break;
    }
    return result;
  }
}
