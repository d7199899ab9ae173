/*
 * Runs one workflow instance as a tree of executions that each pull steps from a blocking queue
 * and run them. A step with one transition runs on the same execution. A step with several
 * transitions forks: the execution is suspended and gets one child per branch, and each child
 * shares its parent's variable map, context and node-to-execution map. At a join node, arriving
 * children register as finished on their parent. When the last expected branch arrives, variables
 * are merged and then either the execution that forked resumes or a new intermediate child
 * continues. Unless running step by step or without threads, each child runs on its own
 * single-thread executor, held in lock() until the parent calls wakeup().
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.handler.GlobalInitializationHandler;
import fr.belmerix.gind.workflow.engine.handler.GlobalTerminaisonHandler;
import fr.belmerix.gind.workflow.engine.message.Message;
import fr.belmerix.gind.workflow.engine.variable.ConcurrentHashMapVariablesWithDefaults;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;
import fr.belmerix.gind.workflow.engine.variable.VariableValue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * Runs a workflow step by step, forking child executions on parallel branches
 * and joining them again.
 */
public class Execution {

    /**
     * Lifecycle states. The run loop reads STARTED and SUSPENDED, next() sets ENDED, and an
     * exception in the loop sets CRASHED.
     */
    public enum Status {
        INACTIVE, STARTED, ENDED, SUSPENDED, STOPPED, CRASHED
    }

    private Logger LOG = Logger.getLogger(Execution.class.getName());

    private String name = null;

    /**
     * Package-visible because parent and sibling executions write it directly when forking,
     * restarting or ending an execution.
     */
    Status status = Status.INACTIVE;

    /**
     * Steps waiting to run. newStep() blocks in take() until next() offers a step, which is how a
     * suspended fork origin waits for its join.
     */
    private LinkedBlockingQueue<Step> queue = new LinkedBlockingQueue<Step>();

    /**
     * Transition most recently executed. Its outgoing node is the execution's current node, used
     * as the fork node and for restarting after a join.
     */
    private Transition fromTransition = null;

    /**
     * Keyed by execution name, so a child whose name is already present replaces the earlier
     * entry.
     */
    private Map<String, Execution> activeChildExecutions = Collections.synchronizedMap(new HashMap<>());

    /**
     * Only the root execution's map is used; setStatusActivity and getActivityStatus always go
     * through getTopParent().
     */
    private Map<AbstractBehaviour, AbstractBehaviour.Status> statusActivityMap = Collections.synchronizedMap(new HashMap<>());

    private Execution parent = null;

    /**
     * For an intermediate join child, the finished executions it was created from. descendantOf
     * and the branch checks follow these links like parent links.
     */
    private List<Execution> joinExecutions = Collections.synchronizedList(new ArrayList<>());

    private Map<String, Object> context = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Innermost variable scope. enterInScope and leaveScope push and pop maps whose defaults point
     * to the enclosing scope.
     */
    private ConcurrentHashMapVariablesWithDefaults variableValues = new ConcurrentHashMapVariablesWithDefaults();

    /**
     * lock() waits on this monitor and wakeup() notifies it. isLocked tells the parent the child
     * is already waiting, so a notify is not lost.
     */
    private Object lock = new Object();
    private AtomicBoolean isLocked = new AtomicBoolean(false);

    /**
     * Children created by a fork or join start with these empty lists, because setParent does not
     * copy the handlers.
     */
    private List<GlobalInitializationHandler> globalInitializationHandlers = new ArrayList<GlobalInitializationHandler>();
    private List<GlobalTerminaisonHandler> globalTerminaisonHandlers = new ArrayList<GlobalTerminaisonHandler>();

    /**
     * Held on a parent: for each join node, the child executions that ended there. newStep copies
     * a child's own entries into its parent when the child ends.
     */
    private Map<Node, List<Execution>> finishedExecutionsOnNode = Collections.synchronizedMap(new HashMap<>());

    /**
     * Held on a fork origin: for each node, the children created there. findCommonParent reads
     * this to get the "mother" executions of a fork.
     */
    private Map<Node, List<Execution>> createdExecutionsOnNode = Collections.synchronizedMap(new HashMap<>());

    private Node createdOnNode = null;

    /**
     * One map object shared by the whole tree through setParent. It names the execution allowed to
     * run a join node instead of joining again.
     */
    private Map<Node, Execution> startedExecutionOnNode = Collections.synchronizedMap(new HashMap<>());

    /**
     * When true, run() only marks the execution STARTED and the caller drives it by calling
     * newStep().
     */
    private boolean stepByStep = false;

    /**
     * When true, forked children run synchronously on the caller's thread, one after another,
     * instead of on executors.
     */
    private boolean withoutThread = false;

    public Date startedExecution = null;

    public Date endedExecution = null;

    public Execution(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The flag is set inside the monitor before wait(), which releases it. A parent that sees
     * isLocked() true can enter wakeup() only once this thread is really waiting.
     */
    public void lock() throws InterruptedException {

        synchronized (lock) {
            isLocked.set(true);
            lock.wait();
        }
    }

    /**
     * Same handshake, but also returns after timeout milliseconds with no wakeup.
     */
    public void lock(int timeout) throws InterruptedException {

        synchronized (lock) {
            isLocked.set(true);
            lock.wait(timeout);
        }
    }

    /**
     * Polled by the parent every 100 ms before it calls wakeup() on a newly created child.
     */
    public boolean isLocked() {
        return isLocked.get();
    }

    /**
     * Clears the flag and releases every thread blocked in lock() on this execution. end() also
     * calls it.
     */
    private void wakeup() {
        try {
            synchronized (lock) {
                isLocked.set(false);
                lock.notifyAll();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public Status getStatus() {
        return status;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    /**
     * Replaces the map only on this execution; children already linked by setParent keep the
     * earlier map object.
     */
    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public void setProperty(String key, Object value) {
        this.context.put(key, value);
    }

    public Object getProperty(String key) {
        return this.context.get(key);
    }

    /*
     **
     * *********************************************** Execution steps. ***********
     * ****************************************
     */

    /**
     * Start of the execution.
     */
    public void run() {

        // Threaded mode: forked children get their own executor threads.
        run(false, false);
    }

    public void runWithoutThread() {

        // Single-thread mode: the whole tree runs on the calling thread.
        run(false, true);
    }

    /**
     * Execution step by step. Each step should be called to continue the
     * execution.
     */
    public void runStepByStep() {

        // Returns right after setting STARTED. No handlers run and end() is not called, so each
        // step needs an explicit newStep().
        run(true, false);
    }

    /**
     * Start the execution.
     *
     * @param stepByStep
     */
    public void run(boolean stepByStep, boolean withoutThread) {

        // Only the first run records the start date, so a restarted execution keeps its original
        // date.
        if (startedExecution == null)
            startedExecution = Calendar.getInstance().getTime();
        this.stepByStep = stepByStep;
        this.withoutThread = withoutThread;
        status = Status.STARTED;
        if (!stepByStep) {
            try {
                try {

                    // call all global initialization handlers
                    for (GlobalInitializationHandler initializationHandler : this.globalInitializationHandlers) {
                        initializationHandler.afterExecutionStart(this);
                    }

                    // Threaded mode keeps looping while SUSPENDED: a fork origin's thread stays
                    // blocked in take() until a join offers it a step. Without threads, children
                    // ran inside executeNextStep. If the last one restarted the origin, status is
                    // STARTED again and the loop continues; otherwise it exits still SUSPENDED.
                    boolean next = true;
                    while (next) {
                        newStep();
                        next = false;
                        if (this.withoutThread) {
                            if (status == Status.STARTED)
                                next = true;
                        } else if (status == Status.STARTED || status == Status.SUSPENDED) {
                            next = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    status = Status.CRASHED;
                }

            } finally {
                try {
                    end();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Move to the next step, i.e. the next node.
     *
     * @throws InterruptedException
     * @throws Exception
     */
    public void newStep() throws InterruptedException, Exception {
        // if status is ended no more step should be executed...
        if (status != Status.ENDED) {
            // Blocks until a step is queued. In step-by-step mode an empty queue blocks the
            // caller.
            Step nextStep = queue.take();

            executeNextStep(nextStep);
        }

        // Status is checked after the step, so an execution that ended during this step passes its
        // finished-on-node records to its parent in the same call.
        if (getParent() != null && status == Status.ENDED) {
            synchronized (getParent()) {
                // add finished executions into parent, because if it is a last execution needed
                // for the join, it should be removed...
                for (Entry<Node, List<Execution>> entry : this.finishedExecutionsOnNode.entrySet()) {
                    // Taken or created in one step under the map's own lock, here and in
                    // addFinishedExecutionOnNode, so a sibling arriving at the same join cannot
                    // replace the list.
                    List<Execution> execsEnded = getParent().finishedExecutionsOnNode.computeIfAbsent(entry.getKey(),
                            node -> Collections.synchronizedList(new ArrayList<Execution>()));
                    // Skips executions already listed, since addFinishedExecutionOnNode may
                    // already have added the same child to the parent's list.
                    for (Execution exec : entry.getValue()) {
                        if (!execsEnded.contains(exec)) {
                            execsEnded.add(exec);
                        }
                    }
                }
                // Removes the ended child from its parent's active children by name.
                getParent().removeActiveChildExecution(this);
            }
        }
    }

    private void executeNextStep(final Step nextStep) throws Exception {
        // Get next Transition and do appropriate job on nodes
        if (nextStep.getNodes().size() == 1) {
            // We are in one direction, do not need to run in parallel as it is only one transition
            Entry<Transition, Node> entry = nextStep.getNodes().entrySet().iterator().next();
            // Recorded before execute so that code run by the transition sees the current node
            // through getFromTransition().
            fromTransition = entry.getKey();
            entry.getKey().execute(this);
        } else {
            // We are in parallel, at the edge with a Fork

            // Fork case
            // first put the current execution on SUSPENDED state, beacause create children
            // execution is done from childs...
            final Execution mainExecution = this;
            // Set before children are created. In threaded mode the loop in run() keeps this
            // thread in take() while SUSPENDED.
            mainExecution.status = Status.SUSPENDED;
            List<Execution> childsCreated = new ArrayList<>();

            System.out.println("Unsort Map......");
            printMap(nextStep.getNodes());

            System.out.println("\nSorted Map......");
            // Sorting by target node name makes child numbering repeatable. Targets B and A from
            // "order_main" give A to "order_child1" and B to "order_child2", because the suffix is
            // the active-child count plus one at creation time.
            Map<Transition, Node> sortedMap = sortByComparator(nextStep.getNodes());
            printMap(sortedMap);

            System.out.println();
            for (Entry<Transition, Node> entry : sortedMap.entrySet()) {
                final Execution child = new Execution(this.name.replace("_main", "_child") + (this.activeChildExecutions.size() + 1));
                // Must come before next() so the child already shares the parent's variable map
                // and context when its step is queued.
                child.setParent(mainExecution);
                child.setFromTransition(entry.getKey());
                System.out.println("[N]: " + entry.getKey().getOutgoingNode().getName() + "-> [E]: " + child.getName());
                // The child's queue holds exactly one transition, so its first newStep runs that
                // branch on the single-transition path.
                child.next(child.getFromTransition());
                child.status = Status.STARTED;
                childsCreated.add(child);
                mainExecution.activeChildExecutions.put(child.getName(), child);
                child.createdOnNode = mainExecution.getFromTransition().getOutgoingNode();

                // Children are recorded under the fork node (the main execution's current node).
                // findCommonParent later reads them as the fork's mothers.
                List<Execution> createdExecs = mainExecution.createdExecutionsOnNode
                        .get(mainExecution.getFromTransition().getOutgoingNode());
                if (createdExecs == null) {
                    createdExecs = new ArrayList<>();
                    mainExecution.createdExecutionsOnNode.put(mainExecution.getFromTransition().getOutgoingNode(), createdExecs);
                }
                createdExecs.add(child);
            }

            for (final Execution child : childsCreated) {
                // Synchronous mode: each child runs until it ends or blocks, in sorted order,
                // before the next child starts.
                if (stepByStep || withoutThread) {
                    child.run(stepByStep, withoutThread);
                } else {
                    ExecutorService runner = Executors.newSingleThreadExecutor();
                    runner.execute(new Runnable() {
                        public void run() {
                            try {
                                // The child thread parks here until the parent has created and
                                // registered every child, so no branch starts early.
                                child.lock();
                                LOG.finest("Run child: " + child.getName());
                                child.run(stepByStep, withoutThread);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The queued run still happens; the thread ends after it.
                    runner.shutdown();
                }
            }

            // lock() has no timeout, so a wakeup sent before the child waits would leave it
            // blocked forever. The parent waits until every child reports isLocked() and only then
            // wakes them all.
            if (!stepByStep && !withoutThread) {
                for (final Execution child : childsCreated) {
                    while (!child.isLocked()) {
                        System.out.println("Wait child is locked: " + child.getName());
                        Thread.sleep(100);
                    }
                }

                childsCreated.forEach(child -> {
                    child.wakeup();
                    LOG.finest("Wake up child: " + child.getName());
                });
            }
        }
    }

    /**
     * Collections.sort is stable, so branches whose nodes share a name keep the input map's order.
     * The LinkedHashMap keeps the sorted order for iteration. A null node name throws
     * NullPointerException.
     */
    private static Map<Transition, Node> sortByComparator(Map<Transition, Node> unsortMap) {

        // Convert Map to List
        List<Entry<Transition, Node>> list = new LinkedList<Entry<Transition, Node>>(unsortMap.entrySet());

        // Sort list with comparator, to compare the Map values
        Collections.sort(list, new Comparator<Entry<Transition, Node>>() {
            public int compare(Entry<Transition, Node> o1, Entry<Transition, Node> o2) {
                return (o1.getValue().getName()).compareTo(o2.getValue().getName());
            }
        });

        // Convert sorted map back to a Map
        Map<Transition, Node> sortedMap = new LinkedHashMap<Transition, Node>();
        for (Iterator<Entry<Transition, Node>> it = list.iterator(); it.hasNext();) {
            Entry<Transition, Node> entry = it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    /**
     * Print Map.
     *
     * @param map
     */
    public static void printMap(Map<Transition, Node> map) {
        for (Entry<Transition, Node> entry : map.entrySet()) {
            System.out.println("[T] : " + entry.getKey().getName() + " [N] : " + entry.getValue().getName());
        }
    }

    /**
     * Get the direct child opened executions.
     *
     * @return the direct child opened executions.
     */
    public Execution[] getActiveChildExecutions() {
        // Snapshot of direct children; later additions or removals do not affect the returned
        // array.
        return this.activeChildExecutions.values().toArray(new Execution[this.activeChildExecutions.values().size()]);
    }

    public Execution[] getActiveChildExecutionsRecursively() {
        List<Execution> childs = getActiveChildExecutionsRecursively(activeChildExecutions.values());
        return childs.toArray(new Execution[childs.size()]);
    }

    /**
     * Goes only two levels deep: each child's direct children, then the children themselves.
     */
    private List<Execution> getActiveChildExecutionsRecursively(Collection<Execution> values) {
        List<Execution> childs = new ArrayList<Execution>();
        for (Execution child : values) {
            childs.addAll(Arrays.asList(child.getActiveChildExecutions()));
        }
        childs.addAll(values);
        return childs;
    }

    /**
     * Includes children that already finished on any node, then recurses through every level. The
     * same execution can appear more than once.
     */
    public Execution[] getAllChildExecutionsRecursively() {
        List<Execution> currentExecs = new ArrayList<Execution>(this.activeChildExecutions.values());
        this.finishedExecutionsOnNode.values().forEach(execs -> currentExecs.addAll(execs));
        List<Execution> childs = getAllChildExecutionsRecursively(currentExecs);
        return childs.toArray(new Execution[childs.size()]);
    }

    /**
     * Descendants are listed before the executions that produced them.
     */
    private List<Execution> getAllChildExecutionsRecursively(Collection<Execution> values) {
        List<Execution> childs = new ArrayList<Execution>();
        for (Execution child : values) {
            childs.addAll(Arrays.asList(child.getAllChildExecutionsRecursively()));
        }
        childs.addAll(values);
        return childs;
    }

    public void addActiveChildExecution(Execution child) {
        this.activeChildExecutions.put(child.getName(), child);
    }

    private void removeActiveChildExecution(Execution child) throws Exception {
        this.activeChildExecutions.remove(child.getName());
    }

    public Transition getFromTransition() {
        return this.fromTransition;
    }

    public void setFromTransition(Transition fromTransition) {
        this.fromTransition = fromTransition;
    }

    /**
     * Get the parent execution (execution that has generated this execution)
     */
    public Execution getParent() {
        return this.parent;
    }

    /**
     * Follows parent links to the root; returns this when there is no parent.
     */
    public Execution getTopParent() {
        Execution topParent = this;
        Execution currentParent = this;
        while (currentParent != null) {
            topParent = currentParent;
            currentParent = currentParent.getParent();
        }
        return topParent;
    }

    /**
     * Set the parent execution, the execution that has generated this execution.
     *
     * @param parent the parent execution
     */
    public synchronized void setParent(Execution parent) throws Exception {
        this.parent = parent;
        this.variableValues = parent.variableValues;
        variableValues.clonedAllVariablesValues(this, parent);
        this.startedExecutionOnNode = parent.startedExecutionOnNode;
        this.context = parent.getContext();
    }

    /**
     * Get list of parent executions
     */
    public List<Execution> getAllParents() {
        // Nearest ancestor first, root last; empty for the root.
        List<Execution> parents = new ArrayList<>();
        Execution currentParent = getParent();
        while (currentParent != null) {
            parents.add(currentParent);
            currentParent = currentParent.getParent();
        }
        return parents;
    }

    /**
     * The execution need to be continue on the Transition code.
     *
     * @param t the Transition to execute.
     * @throws Exception
     */
    public void next(Transition t) throws Exception {
        // A null transition ends the execution instead of queuing a step.
        if (t != null) {
            next(Arrays.asList(t));
        } else
            // no transition: the execution ends
            next((List<Transition>) null);
    }

    /**
     * The execution need to be continue on the list of Transitions code.
     *
     * @param ts the list of Transitions that has to be executed.
     * @throws Exception
     */
    public void next(List<Transition> ts) throws Exception {
        // All transitions go into one step. On the next newStep, one transition continues in place
        // and several fork. A null or empty list sets ENDED, which stops the run loop.
        if (ts != null && !ts.isEmpty()) {
            synchronized (queue) {
                queue.offer(new Step(ts));
            }
        } else {
            status = Status.ENDED;
        }
    }

    /**
     * End the execution. Can be used to force the end.
     *
     * @throws Exception
     */
    public void end() throws Exception {

        // call all global termination handlers
        for (GlobalTerminaisonHandler terminaisonHandler : this.globalTerminaisonHandlers) {
            // Handlers run before the end date is set. Status is left as it is.
            terminaisonHandler.beforeExecutionEnd(this);
        }
        // Releases any thread still parked in lock() on this execution.
        wakeup();
        LOG.finest("Execution ended: " + this.getName());
        if (endedExecution == null)
            endedExecution = Calendar.getInstance().getTime();
    }

    public void setStatusActivity(AbstractBehaviour behaviour, AbstractBehaviour.Status status) {
        getTopParent().statusActivityMap.put(behaviour, status);
    }

    public AbstractBehaviour.Status getActivityStatus(AbstractBehaviour behaviour) {
        return getTopParent().statusActivityMap.get(behaviour);
    }

    /**
     * Creates a sibling of this execution under the same parent, to continue past a join with
     * merged variables. The name needs the parent's finished list for this node; here it is
     * non-null because addFinishedExecutionOnNode has already added this execution to it.
     */
    public void createNewChildExecution(Node outgoingNode, List<Execution> joinExecutionsList) throws Exception {
        final Execution child = new Execution(createIntermediateChildExecutionName(getParent().getName(), getParent().finishedExecutionsOnNode.get(outgoingNode),
                outgoingNode.getName()));
        getParent().addActiveChildExecution(child);
        child.setParent(getParent());
        child.createdOnNode = outgoingNode;
        // Recorded as created on the join node, so a later join can find this child as a mother.
        List<Execution> createdExecs = getParent().createdExecutionsOnNode.get(outgoingNode);
        if (createdExecs == null) {
            createdExecs = new ArrayList<>();
            getParent().createdExecutionsOnNode.put(outgoingNode, createdExecs);
        }
        createdExecs.add(child);

        // The child re-runs the transition into the join node. Because the shared map names the
        // child for that node, startNode then executes the node instead of joining again.
        child.setFromTransition(this.getFromTransition());
        child.next(this.getFromTransition());
        // Links the child to the executions it joins, for descendantOf and the branch checks.
        child.joinExecutions.addAll(joinExecutionsList);
        System.out.println("**************** create new intermediate execution '" + child.getName() + "' on node " + outgoingNode);
        // Must happen before the child runs. In synchronous mode the child re-enters startNode
        // immediately and would otherwise take the join branch again.
        this.startedExecutionOnNode.put(outgoingNode, child);
        if (stepByStep || withoutThread) {
            child.run(stepByStep, withoutThread);
        } else {
            ExecutorService runner = Executors.newSingleThreadExecutor();
            runner.execute(new Runnable() {
                public void run() {
                    try {
                        LOG.finest("join child locked: " + child.getName());
                        child.lock();
                        LOG.finest("Run join child: " + child.getName());
                        child.run(stepByStep, withoutThread);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            runner.shutdown();
        }

        // Same lock-then-wakeup handshake as a fork, for this single child.
        if (!stepByStep && !withoutThread) {

            while (!child.isLocked()) {
                System.out.println("Wait child is locked: " + child.getName());
                Thread.sleep(100);
            }

            child.wakeup();
            LOG.finest("Wake up join child: " + child.getName());
        }
    }

    public void startNode(Node outgoingNode) throws Exception {
        LOG.finest("enter in startNode: " + outgoingNode.getName() + " - exec: " + this.getName());
        System.out.println("enter in startNode: " + outgoingNode.getName() + " - exec: " + this.getName());

        // The execution named for this node runs it, for example a fork origin or join child
        // resuming after a join.
        if (this.startedExecutionOnNode.get(outgoingNode) == this) {
            outgoingNode.execute(this);
        } else if (outgoingNode.getBehaviour().getValidIncomingTransitions(this).size() > 1) {
            // Join Case
            // Put the current execution to ended state, to be able to restart
            // it when all executions will be finished for this Join case.

            synchronized (outgoingNode) {
                this.next((Transition) null);
                addFinishedExecutionOnNode(outgoingNode, this);

                // The search covers this parent's list, all its descendants' lists and every
                // ancestor's, with duplicates removed.
                if (getParent() != null && getParent().findFinishedExecutionsOnNode(outgoingNode).size() >= 2) {
                    // The key is the nearest execution all finished ones descend from. The value
                    // is the children it created on its fork node.
                    Entry<Execution, List<Execution>> parentEntryOfEndedChildExecutions = findCommonForkExecutionOfChild(
                            getParent().findFinishedExecutionsOnNode(outgoingNode));
                    List<Execution> motherExecsInFork = parentEntryOfEndedChildExecutions.getValue();
                    List<Execution> childExecsInJoins = getParent().findFinishedExecutionsOnNode(outgoingNode);
                    // on attend apres toute les execution soient termine
                    if (getParent().findFinishedExecutionsOnNode(outgoingNode).size() == outgoingNode.getBehaviour().getValidIncomingTransitions(this).size()) {
                        // only when all executions for this join are done update the variables
                        // values of the opened execution.
                        // if not suspend this execution and let the others executions continue.
                        variableValues.mergeAllClonedVariablesValues(getParent().findFinishedExecutionsOnNode(outgoingNode),
                                parentEntryOfEndedChildExecutions.getKey());

                        // Ends each finished execution's parent as well, if that parent has no
                        // active children left.
                        for (Execution exec : getParent().findFinishedExecutionsOnNode(outgoingNode)) {
                            endParentExecution(exec, outgoingNode);
                        }

                        // The origin resumes only if every finished execution is under a mother
                        // and every mother has a finished descendant, no other execution remains
                        // under the mothers, and every mother has ENDED. Otherwise an intermediate
                        // child carries on.
                        if (allBranchesAreEnded(motherExecsInFork, childExecsInJoins)
                                && !brotherExecutionsExistOnOtherBranch(motherExecsInFork, childExecsInJoins)
                                && allExecutionAreEnded(motherExecsInFork)) {

                            Execution parentExecution = parentEntryOfEndedChildExecutions.getKey();
                            // In threaded mode the origin's thread is blocked in take(). Offering
                            // it a step wakes it with status STARTED.
                            parentExecution.status = Status.STARTED; // Restart the execution
                            parentExecution.setFromTransition(this.getFromTransition());
                            parentExecution.next(this.getFromTransition());
                            // Names the origin for this node, so when it re-runs the transition
                            // into the join, startNode executes the node.
                            this.startedExecutionOnNode.put(outgoingNode, parentExecution);
                        } else {
                            // Need to create new intermediate execution for continue execution with
                            // correct variables
                            createNewChildExecution(outgoingNode, getParent().findFinishedExecutionsOnNode(outgoingNode));
                        }
                    }
                }
            }
            System.out.println("***************  execution " + this.getName() + " ended on node " + outgoingNode);
        } else {
            outgoingNode.execute(this);
        }
    }

    /**
     * Static helper. The execution must have a parent. The parent ends only when it has no active
     * children left.
     */
    private static void endParentExecution(Execution execution, Node outgoingNode) throws Exception {
        Execution parent = execution.getParent();
        if (parent.getActiveChildExecutions().length == 0) {
            parent.next((Transition) null);
            // The parent is recorded as finished on its own current node, the node it forked from,
            // in the grandparent's list. Nothing is recorded when there is no grandparent.
            addFinishedExecutionOnNode(parent.getFromTransition().getOutgoingNode(), parent);
            // If the parent holds finished children for this join node, their values are merged
            // into the parent.
            if (parent.finishedExecutionsOnNode.get(outgoingNode) != null) {
                execution.variableValues.mergeAllClonedVariablesValues(parent.finishedExecutionsOnNode.get(outgoingNode), parent);
            }
            System.out.println("+++++++++++++++  execution " + parent.getName() + " ended on node " + parent.getFromTransition().getOutgoingNode().getName());
        }
    }

    /**
     * Returns true for an empty list.
     */
    private boolean allExecutionAreEnded(List<Execution> executions) {
        for (Execution exec : executions) {
            if (exec.getStatus() != Status.ENDED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mothers m1 and m2 with finished c1 under m1 and c2 under m2 empty both copies, giving true.
     * If c2 has not arrived, m2 stays in the copy and the result is false.
     */
    private boolean allBranchesAreEnded(List<Execution> motherExecsInFork, List<Execution> childExecsInJoins) {
        List<Execution> childExecsCloned = new ArrayList<Execution>(childExecsInJoins);
        for (Execution mother : motherExecsInFork) {
            for (Execution child : childExecsInJoins) {
                if (child.descendantOf(mother) || mother == child) {
                    childExecsCloned.remove(child);
                }
            }
        }

        List<Execution> motherExecsCloned = deleteMothersExecutionFromChildExecution(motherExecsInFork, childExecsInJoins);

        return (childExecsCloned.size() == 0 && motherExecsCloned.size() == 0);
    }

    /**
     * Collects everything under the mothers, active or finished, and removes any execution that is
     * or leads to a finished one. Anything left is work still running on another path, so the
     * result is true.
     */
    private boolean brotherExecutionsExistOnOtherBranch(List<Execution> motherExecsInFork, List<Execution> childExecsInJoins) {
        List<Execution> allExecInAllBranch = new ArrayList<Execution>();
        for (Execution exec : motherExecsInFork) {
            allExecInAllBranch.addAll(Arrays.asList(exec.getAllChildExecutionsRecursively()));
        }
        List<Execution> allExecInAllBranchCloned = deleteMothersExecutionFromChildExecution(allExecInAllBranch, childExecsInJoins);

        return (allExecInAllBranchCloned.size() > 0);
    }

    private List<Execution> deleteMothersExecutionFromChildExecution(List<Execution> motherExecsInFork, List<Execution> childExecsInJoins) {
        List<Execution> motherExecsCloned = new ArrayList<Execution>(motherExecsInFork);
        deleteMothersExecutionFromChildExecution(motherExecsInFork, childExecsInJoins, motherExecsCloned);
        return motherExecsCloned;
    }

    /**
     * Removes each mother that is, or is an ancestor of, a finished execution. Otherwise the check
     * is repeated against the executions that child was joined from. An empty mother list removes
     * nothing.
     */
    private void deleteMothersExecutionFromChildExecution(List<Execution> motherExecsInFork, List<Execution> childExecsInJoins, List<Execution> motherExecsCloned) {
        if (!motherExecsInFork.isEmpty()) {
            for (Execution child : childExecsInJoins) {
                for (Execution mother : motherExecsInFork) {
                    if (child.descendantOf(mother) || mother == child) {
                        motherExecsCloned.remove(mother);
                    } else if (!child.joinExecutions.isEmpty()) {
                        deleteMothersExecutionFromChildExecution(motherExecsInFork, child.joinExecutions, motherExecsCloned);
                    }
                }
            }
        }
    }

    private Entry<Execution, List<Execution>> findCommonForkExecutionOfChild(List<Execution> children) {
        return findCommonParent(children);
    }

    /**
     * Returns null for a null or empty list, or when the children share no ancestor.
     */
    private Entry<Execution, List<Execution>> findCommonParent(List<Execution> children) {
        if (children == null || children.isEmpty()) {
            return null;
        }
        Node originNode = null;
        Execution parentExec = null;
        List<Execution> commonParents = getCommonParents(children);
        // The list starts with the first child's ancestors, nearest first. Keeping those that every
        // child descends from leaves the nearest common one first. Example: a and b under p, with p
        // under m, give [p, m], and p is the fork origin.
        commonParents.removeIf(candidate -> children.stream().anyMatch(child -> !child.inheritOf(candidate)));
        if (!commonParents.isEmpty()) {
            Execution topParent = commonParents.get(0);
            // The nearest common ancestor's current node is the fork node where it created the
            // branches.
            originNode = topParent.getFromTransition().getOutgoingNode();
            parentExec = topParent;
            System.out.println("Origin Node fork: " + originNode.getName());
            System.out.println("Origin Exec fork: " + parentExec.getName());
            // May be null if nothing was recorded for that node.
            List<Execution> mothersExec = parentExec.createdExecutionsOnNode.get(originNode);
            return new AbstractMap.SimpleEntry<Execution, List<Execution>>(parentExec, mothersExec);
        }
        return null;
    }

    /**
     * Pairs each child with itself too, so the result holds every ancestor of every child,
     * deduplicated, in first-seen order: the first child's chain, nearest first. The caller then
     * keeps only ancestors common to all children.
     */
    private List<Execution> getCommonParents(List<Execution> children) {
        List<Execution> commonParents = new ArrayList<Execution>();
        for (Execution child1 : children) {
            List<Execution> parentOfChild1 = child1.getAllParents();
            for (Execution child2 : children) {
                List<Execution> parentOfChild2 = child2.getAllParents();

                for (Execution pc1 : parentOfChild1) {
                    for (Execution pc2 : parentOfChild2) {
                        if (pc1 == pc2 && !commonParents.contains(pc1)) {
                            commonParents.add(pc1);
                        }
                    }
                }
            }
        }
        return commonParents;
    }

    /**
     * Each ancestor repeats the scan of its own descendants. Duplicates are removed through a
     * HashSet of identity-hashed executions, so the result order is not fixed.
     */
    private List<Execution> findFinishedExecutionsOnNode(Node outgoingNode) {
        List<Execution> execs = new ArrayList<Execution>();
        if (this.finishedExecutionsOnNode.get(outgoingNode) != null) {
            execs.addAll(this.finishedExecutionsOnNode.get(outgoingNode));
        }
        for (Execution child : getAllChildExecutionsRecursively()) {
            if (child.finishedExecutionsOnNode.get(outgoingNode) != null) {
                execs.addAll(child.finishedExecutionsOnNode.get(outgoingNode));
            }
        }
        if (getParent() != null) {
            execs.addAll(getParent().findFinishedExecutionsOnNode(outgoingNode));
        }
        Set<Execution> hs = new HashSet<Execution>();
        hs.addAll(execs);
        execs.clear();
        execs.addAll(hs);
        return execs;
    }

    /**
     * The parent name must contain "_", or substring throws. For "order_main", finished executions
     * "order_child1" and "order_child2", and node "J", the name is
     * "order_joinOf_child1_child2_onNode_J".
     */
    private String createIntermediateChildExecutionName(String parentExecutionName, List<Execution> childExecutions, String nodeName) {
        StringBuffer name = new StringBuffer("");
        String base = parentExecutionName.substring(0, parentExecutionName.lastIndexOf("_"));
        name.append(base).append("_joinOf_");
        childExecutions.forEach(child -> name.append(child.getName().substring(child.getName().lastIndexOf("_") + 1, child.getName().length()) + "_"));
        System.out.println("parentExecutionName = " + parentExecutionName);
        System.out.println("childExecutions = " + childExecutions);
        System.out.println("nodeName = " + nodeName);
        name.append("onNode_" + nodeName);
        System.out.println("name.toString() = " + name.toString());
        return name.toString();
    }

    /**
     * Does nothing for the root. Adds with no duplicate check and removes the execution from its
     * parent's active children.
     */
    private static void addFinishedExecutionOnNode(Node outgoingNode, Execution execution) throws Exception {
        if (execution.getParent() != null) {
            List<Execution> finishedExecutions = execution.getParent().finishedExecutionsOnNode.computeIfAbsent(outgoingNode,
                    node -> Collections.synchronizedList(new ArrayList<Execution>()));
            finishedExecutions.add(execution);
            execution.getParent().removeActiveChildExecution(execution);
        }
    }

    /**
     * ***************************************** Variable values management.
     * *************************************
     */

    /**
     * Get the current value for a given variable.
     *
     * @param name the variable name.
     * @return the value for the variable.
     */
    public final VariableValue getVariableValue(String name) {
        // Reads through the current innermost scope map's getValueOrDefault.
        return variableValues.getValueOrDefault(name);
    }

    /**
     * Set the value for a variable.
     *
     * @param def the variable definition.
     * @param value the new value.
     */
    private final void putVariableValue(VariableDefinition def, Object value) {
        // Writes into the innermost scope only. The first write creates the value from the
        // definition's name, mode, merger and cloner.
        VariableValue varValue = variableValues.get(def);
        if (varValue == null) {
            varValue = new VariableValue(def.getName(), def.getMode(), def.getMerger(), def.getCloner());
            variableValues.put(def, varValue);
        }
        varValue.assignValue(value, this);
    }

    /**
     * Searches outward from the innermost scope through getDefaults until an entry with this name
     * is found. It then assigns to that scope's value, creating the value if the entry holds null.
     * The name must exist somewhere in the chain.
     */
    public final synchronized void assignVariableValue(String name, Object value) {
        Map<VariableDefinition, VariableValue> map = variableValues;
        for (;;) {
            assert map != null;
            Entry<VariableDefinition, VariableValue> val = ConcurrentHashMapVariablesWithDefaults.findVariableValueByName(map.entrySet(), name);
            if (val != null) {
                VariableValue varValue = val.getValue();
                if (varValue == null) {
                    varValue = new VariableValue(val.getKey().getName(), val.getKey().getMode(), val.getKey().getMerger(), val.getKey().getCloner());
                    map.put(val.getKey(), varValue);
                }
                varValue.assignValue(value, this);
                break;
            } else {
                if (map instanceof ConcurrentHashMapVariablesWithDefaults) {
                    map = ((ConcurrentHashMapVariablesWithDefaults) map).getDefaults();
                }
            }
        }
    }

    public void bindMessageToVariable(Process process, Message msg) throws Exception {
        // The mapped string is parsed by QName.valueOf, which accepts "{namespace}local" or a bare
        // local name. The local part is the variable name.
        String inputMessageName = process.getInputMessagesDefinitions().get(msg.getMessageDefinition());
        QName inputQname = QName.valueOf(inputMessageName);
        String variableName = inputQname.getLocalPart();
        Object payload = SOAPHandler.getPayload((Document) msg.getPayload());
        // A null payload leaves the variables unchanged. Otherwise the process scope must define
        // the variable, and the value is stored under a new definition built from the name.
        if (payload != null) {
            VariableDefinition def = ((ScopeBehaviour) process.getBehaviour()).findVariableDefinition(variableName);
            if (def == null)
                throw new Exception("Impossible to find variable definition corresponding to: " + variableName);
            putVariableValue(new VariableDefinition(variableName, null), payload);
        }
    }

    public void initializeVariable(VariableDefinition variableName, Object value) {
        // The assertion is checked only when assertions are enabled; otherwise an existing value
        // is overwritten.
        assert getVariableValue(variableName.getName()) == null : "[Internal Error] variable already exist, use assignVariableValue method!!!";
        putVariableValue(variableName, value);
    }

    /*********************************************************************************/

    public void setGlobalInitializationHandlers(List<GlobalInitializationHandler> globalInitializationHandlers) {
        this.globalInitializationHandlers = globalInitializationHandlers;
    }

    public void setGlobalTerminaisonHandlers(List<GlobalTerminaisonHandler> globalTerminaisonHandlers) {
        this.globalTerminaisonHandlers = globalTerminaisonHandlers;
    }

    public List<GlobalInitializationHandler> getGlobalInitializationHandlers() {
        return globalInitializationHandlers;
    }

    public List<GlobalTerminaisonHandler> getGlobalTerminaisonHandlers() {
        return globalTerminaisonHandlers;
    }

    public void enterInScope(ScopeBehaviour scopeBehaviour) {
        // The current scope becomes the defaults of a new inner map. Variables the scope declares
        // that are not already visible are created in it with a null value.
        variableValues = new ConcurrentHashMapVariablesWithDefaults(variableValues);
        for (VariableDefinition def : scopeBehaviour.getVariablesDefinitions()) {
            if (getVariableValue(def.getName()) == null) { // was not inherit from parents
                initializeVariable(def, null); // should be uninitialized
            }
        }
    }

    public void leaveScope(ScopeBehaviour scopeBehaviour) {
        // Returns to the enclosing scope and drops the inner map. Calls must pair with
        // enterInScope.
        variableValues = (ConcurrentHashMapVariablesWithDefaults) variableValues.getDefaults();
    }

    public Date getStartedDateExecution() {
        return startedExecution;
    }

    public Date getEndedDateExecution() {
        return endedExecution;
    }

    @Override
    public String toString() {
        // Shows the current node's name, or null before any transition runs.
        return "Execution [name=" + name + ", status=" + status + ", on node=" + ((this.fromTransition == null || this.fromTransition.getOutgoingNode() == null) ? null : this.fromTransition.getOutgoingNode().getName()) + "]";
    }

    /**
     * Follows parent links only and excludes this execution itself.
     */
    public boolean inheritOf(Execution parent) {
        boolean res = false;
        Execution myParent = this.getParent();
        while (myParent != null) {
            if (myParent == parent) {
                res = true;
                break;
            }
            myParent = myParent.getParent();
        }
        return res;
    }

    private void setStatusOnAllDescendant(Status status) {
        // joinExecutions
        if (!this.joinExecutions.isEmpty()) {
            for (Execution exec : this.joinExecutions) {
                exec.status = status;
            }
        }
        Execution myParent = this.getParent();
        while (myParent != null) {
            if (myParent == parent) {
                myParent.status = status;
            }
            myParent = myParent.getParent();
        }

        if (!this.joinExecutions.isEmpty()) {
            for (Execution exec : this.joinExecutions) {
                exec.setStatusOnAllDescendant(status);
            }
        }
        myParent = this.getParent();
        while (myParent != null) {
            myParent.setStatusOnAllDescendant(status);
            myParent = myParent.getParent();
        }

    }

    /**
     * Also follows joinExecutions: true if the target is a join source or an ancestor, or is
     * reached recursively through either. An execution is not its own descendant.
     */
    public boolean descendantOf(Execution parent) {
        // Check joinedExecution
        if (!this.joinExecutions.isEmpty()) {
            for (Execution exec : this.joinExecutions) {
                if (exec == parent) {
                    return true;
                }
            }
        }
        // Check parent hierarchy
        Execution myParent = this.getParent();
        while (myParent != null) {
            if (myParent == parent) {
                return true;
            }
            myParent = myParent.getParent();
        }
        // Check joinedExcution descendants
        if (!this.joinExecutions.isEmpty()) {
            for (Execution exec : this.joinExecutions) {
                if (exec.descendantOf(parent)) {
                    return true;
                }
            }
        }
        // check parent descendants
        myParent = this.getParent();
        while (myParent != null) {
            if (myParent.descendantOf(parent)) {
                return true;
            }
            myParent = myParent.getParent();
        }
        return false;
    }
}
