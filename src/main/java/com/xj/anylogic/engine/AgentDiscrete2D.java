package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.util.LinkedList;

public class AgentDiscrete2D extends Agent {
	private static final long serialVersionUID = 70697082997741605L;
	
	/**
	 * Both start at -1 until setCell places the agent, so any use of r or c before placement
	 * indexes outside the grid.
	 */
	int r = -1, c = -1;

	public AgentDiscrete2D(Engine engine, ActiveObject stoppedMarker,
			ActiveObjectCollection<?> stoppedSetWithFlag) {
		super(engine, stoppedMarker, stoppedSetWithFlag);
	}
	
	@Override
	public EnvironmentDiscrete2D getEnvironment() {
		return (EnvironmentDiscrete2D) environment;
	}
	
	public void connectTo(AgentDiscrete2D dest) {
		super.connectTo(dest);
	}
	
	@Override
	public AgentDiscrete2D getConnectedAgent(int index) {
		return (AgentDiscrete2D) super.getConnectedAgent(index);
	}
	
	@Override
	public LinkedList<AgentDiscrete2D> getConnections() {
		@SuppressWarnings("unchecked")
		LinkedList<AgentDiscrete2D> res = (LinkedList<AgentDiscrete2D>) connections;
		return res;
	}
	
	public void deliver(Object message, AgentDiscrete2D dest) {
		super.deliver(message, dest);
	}

	public void send(Object message, AgentDiscrete2D dest) {
		super.send(message, dest);
	}
	
	/**
	 * onReceive runs before the parent's handling, so a subclass sees the message first.
	 */
	@Override
	void doReceive(Object message, Agent sender) {
		onReceive(message, (AgentDiscrete2D) sender);
		super.doReceive(message, sender);
	}
	
	/**
	 * Override this method to perform actions when a message of arbitrary type is received from another agent.
	 * 
	 * <p/> This method is automatically called when the agent receives this message.
	 * 
	 * <p/> This method may have body which performs any action when it is called, for example, generate output or
	 * print a diagnostic message. 
	 * 
	 * @param message 
	 * 					the received message object 
	 * @param sender 
	 * 					the agent that sent the message
	 */
	public void onReceive(Object message, AgentDiscrete2D sender) {
	}
	
	//-- location manipulation functions...
	
	/**
	 * Returns the current row of the discrete 2D cellular space, in which the agent is located.
	 * 
	 * <p/> Row numbers start from 0 from top down.
	 * 
	 * @return 
	 * 				the row number where this agent is located (every cell in the discrete 2D space has
	 * 				integer-valued indices for rows and columns)
	 */
	public int getR() {
		checkEnvironment();
		return r;
	}
	
	/**
	 * Returns the current column of the discrete 2D cellular space, in which the agent is located.
	 * 
	 * <p/> Column numbers start from 0 from left to right.
	 * 
	 * @return 
	 * 				the column number where this agent is located (every cell in the discrete 2D space has
	 * 				integer-valued indices for rows and columns)
	 */
	public int getC() {
		checkEnvironment();
		return c;
	}
	
	/**
	 * Places the agent into a free space cell with given row and column numbers. The primary usage of this function
	 * is placing the agent into a cell when initializing the model.
	 * 
	 * <p/> Use {@link #jumpToCell(int, int)} to jump to a new location while the simulation is running.
	 * 
	 * <p/> Use {@link #moveToNextCell(int)} to jump to a neighboring location while the simulation is running.
	 * 
	 * @param row 
	 * 					the row index of the discrete 2D space. {@code 0} is for the topmost row.
	 * @param col 
	 * 					the column index of the discrete 2D space. {@code 0} is for the leftmost column.
	 */
	public void setCell(int row, int col) {
		EnvironmentDiscrete2D e = getEnclosingEnvironment();
		AgentDiscrete2D[][] cells = e.cells;
		// Only the first row's length is checked for the column bound, so every row is assumed to
		// have the same width.
		if (row < 0 || row >= cells.length || col < 0 || col >= cells[0].length) {
			error(String.format(Messages.Agent_errorTargetCellOutsideTheSpace, row, col));
		}
		if (cells[row][col] != null) {
			// Placing the agent again into the cell it already holds is a no-op, so nFreeCells is
			// not decremented twice.
			if (cells[row][col] == this && r == row && c == col) {
				return;
			}
			error(Messages.Agent_errorPlacingInNonemptyCell);
		}
		// An agent already placed elsewhere frees its old cell; a first placement takes a free cell.
		if (r >= 0 && c >= 0)
			cells[r][c] = null;
		else
			e.nFreeCells--;
		cells[row][col] = this;
		r = row;
		c = col;
	}

	/**
	 * Moves the agent into a free space cell with given row and column numbers, freeing the cell it occupied.
	 * 
	 * <p/> It is also possible to use {@link #moveToNextCell(int)} methods which is actually a shortcut for calling
	 * this method with proper row and column number (based on the given direction).
	 * 
	 * @param row 
	 * 					the row index of the discrete 2D space: 0 = top row
	 * @param col 
	 * 					the column index of the discrete 2D space: 0 = leftmost column
	 * 
	 * @see #moveToNextCell(int)
	 */
	public void jumpToCell(int row, int col) {
		// Unlike setCell, nFreeCells is not touched here: the agent gives up one cell and takes
		// another.
		AgentDiscrete2D[][] cells = getEnclosingEnvironment().cells;
		if (row < 0 || row >= cells.length || col < 0 || col >= cells[0].length) {
			error(String.format(Messages.Agent_errorTargetCellOutsideTheSpace, row, col));
		}
		if (cells[row][col] != null) {
			error(Messages.Agent_errorPlacingInNonemptyCell);
		}
		// The old cell is cleared before the new one is filled; with r or c still at -1 this index
		// throws.
		cells[this.r][this.c] = null;
		cells[row][col] = this;
		this.r = row;
		this.c = col;
	}
	
	/**
	 * Moves the agent to a neighboring cell in the cellular space in given direction.
	 * 
	 * <p/> The call fails if there is already an agent in the target cell.
	 * 
	 * <p/> Use {@link #setCell(int, int)} to place the agent in a discrete 2D space cellular space, and
	 * {@link #jumpToCell(int, int)} to move the agent to an arbitrary location in the cellular space.
	 * 
	 * @param direction 
	 * 					the neighboring cell will be at this offset from the current one. The following codes are valid
	 * 					for this parameter: {@link #NORTH}, {@link #SOUTH},
	 * 					{@link #EAST}, {@link #WEST}, {@link #NORTHEAST}, {@link #NORTHWEST}, {@link #SOUTHEAST},
	 * 					{@link #SOUTHWEST}.
	 */
	public void moveToNextCell(int direction) {
		// Direction codes run 0 to 7 in the order of the case labels below; NORTH lowers the row,
		// since row 0 is the top.
		int row, col;
		switch(direction) {
		case 0: //NORTH:
			row = r - 1; col = this.c; break;
		case 1: //SOUTH:
			row = r + 1; col = this.c; break;
		case 2: // EAST:
			row = r; col = this.c + 1; break;
		case 3: //WEST:
			row = r; col = this.c - 1; break;
		case 4: //NORTHEAST:
			row = r - 1; col = this.c + 1; break;
		case 5: //NORTHWEST:
			row = r - 1; col = this.c - 1; break;
		case 6: //SOUTHEAST:
			row = r + 1; col = this.c + 1; break;
		case 7: //SOUTHWEST:
			row = r + 1; col = this.c - 1; break;
		default:
			error(String.format(Messages.Agent_errorInvalidDirection, direction));
			return;
		}
		// Bounds and occupancy are checked by jumpToCell, so moving off the edge or into an
		// occupied cell fails there.
		jumpToCell(row, col);
	}
	
	/**
	 * Finds a random empty cell in the discrete 2D space.
	 * 
	 * @return 
	 * 					the row and column numbers of the discrete 2D space, or {@code null}
	 * 					if all cells are occupied 
	 */
	public int[] findRandomEmptyCell() {
		return getEnclosingEnvironment().findRandomEmptyCell();
	}
	
	/**
	 * Moves the agent to a randomly selected empty cell in the cellular space.
	 * 
	 * <p/> If there are no empty cells at the moment, the call has no effect. 
	 * 
	 * @return 
	 * 				{@code boolean} value, {@code true} if the agent could be moved to a new cell, {@code false} otherwise
	 */
	public boolean jumpToRandomEmptyCell() {
		// Returns false without moving when findRandomEmptyCell gives null because every cell is
		// full.
		int rc[] = getEnclosingEnvironment().findRandomEmptyCell();
		if (rc == null) {
			return false;
		}
		jumpToCell(rc[0], rc[1]);
		return true;
	}
	
	/**
	 * Returns an agent which is located in a cell with the given coordinates, or {@code null}
	 * if it is an empty cell.
	 * 
	 * @param row 
	 * 					the row index of the cellular space 
	 * @param col 
	 * 					the column index of the cellular space
	 * @return 
	 * 				the instance of agent which is located in the specified cell, or {@code null}
	 * 				if the cell is empty
	 */
	public Agent getAgentAtCell(int row, int col) {
		return getEnclosingEnvironment().getAgentAtCell(row, col);
	}
	
	/**
		Returns an agent next to the current one at the given neighborhood direction, or {@code null}
		if the neighboring cell is empty or outside the space. 

		@param direction The neighboring cell will be at this offset from the current one.
		Values are: NORTH, SOUTH, WEST, EAST, NORTHEAST, NORTHWEST, SOUTHEAST, SOUTHWEST.
	 */
	public Agent getAgentNextToMe(int direction) {
		// Neighbours outside the grid give null instead of an error, so edges are not wrapped.
		EnvironmentDiscrete2D e = getEnclosingEnvironment();
		AgentDiscrete2D[][] cells = e.cells;
		int rows = e.getRows();
		int cols = e.getColumns();
		switch(direction) {
		case 0: //NORTH:
			return r - 1 < 0 ? null : e.cells[r - 1][c];
		case 1: //SOUTH:
			return r + 1 >= rows ? null : cells[r + 1][c];
		case 2: // EAST:
			return c + 1 >= cols ? null : cells[r][c + 1];
		case 3: //WEST:
			return c - 1 < 0 ? null : e.cells[r][c - 1];
		case 4: //NORTHEAST:
			return r - 1 < 0 || c + 1 >= cols ? null : cells[r - 1][c + 1];
		case 5: //NORTHWEST:
			return r - 1 < 0 || c - 1 < 0 ? null : e.cells[r - 1][c - 1];
		case 6: //SOUTHEAST:
			return r + 1 >= rows || c + 1 >= cols ? null : cells[r + 1][c + 1];
		case 7: //SOUTHWEST:
			return r + 1 >= rows || c - 1 < 0 ? null : cells[r + 1][c - 1];
		default:
			error(String.format(Messages.Agent_errorInvalidDirection, direction));
			return null;
		}
	}
	
	/**
	 * Returns the occupied neighbouring cells, or null instead of an empty array when there are
	 * none. Type 0 checks all 8 surrounding cells and type 1 only the 4 sharing an edge; any other
	 * type gives null.
	 */
	public AgentDiscrete2D[] getNeighbors() {
		EnvironmentDiscrete2D env = getEnclosingEnvironment();
		// Eight is the largest possible neighbour count, reached only with the 8-cell type and the
		// agent away from every edge.
		AgentDiscrete2D[] res = new AgentDiscrete2D[8]; // max size
		int neigh = env.neighborhoodType;
		AgentDiscrete2D[][] cells = env.cells;
		int n = 0;
		for (int row = r - 1; row <= r + 1; ++row) {
			nextCell:
			for (int col = c - 1; col <= c + 1; ++col) {
				if (col == c && row == r) {
					continue; // exclude center point
				}
				if (row < 0 || row >= cells.length || col < 0 || col >= cells[0].length) {
					continue; // exclude points outside of the matrix
				}
				switch (neigh) {
				case 0: // Moore
					break;
				case 1: // Neumann
					if (col != c && row != r) {
						continue nextCell; // exclude diagonal relative to center
					}
					break;
				default:
					// An unknown neighbourhood type skips every cell, so the method returns null.
					continue nextCell;
				}
				AgentDiscrete2D ag = cells[row][col];
				if (ag != null) {
					res[n++] = ag;
				}
			}
		}
		if (n == 0) {
			return null;
		}
		// Trimmed to the number found: for example, 3 occupied neighbours give an array of length
		// 3.
		AgentDiscrete2D[] res2 = new AgentDiscrete2D[n];
		System.arraycopy(res, 0, res2, 0, n);
		return res2;
	}

	@Override
	public void deliver(Object message, int method) {
		switch (method) {
		case 3: {
			AgentDiscrete2D[] res = getNeighbors();
			if (res == null) {
				return;
			}
			for (AgentDiscrete2D ag: res) {
				ag.doReceive(message, this);
			}
			break;
		}
		case 6: {
			AgentDiscrete2D[] res = getNeighbors();
			if (res == null) {
				return;
			}
			// uniform_discr(res.length - 1) is used as an index into res, so it must stay below
			// res.length.
			res[uniform_discr(res.length - 1)].doReceive(message, this);
			break;
		}
		default:
			super.deliver(message, method); // call parent
		}
	}

	@Override
	void checkEnvironment(Environment<?> env) {
		if (!(env instanceof EnvironmentDiscrete2D)) {
			error(Messages.AgentDiscrete2D_errorDiscrete2DEnvironmentRequired);
		}
	}
	
	private EnvironmentDiscrete2D getEnclosingEnvironment() {
		checkEnvironment();
		return (EnvironmentDiscrete2D) environment;
	}

	@Override
	double getAnimationX() {
		EnvironmentDiscrete2D env = getEnclosingEnvironment();
		// cell boundaries have no sense for animation, the precise coordinates are returned
		return (double) c * env.width / env.getColumns();
	}

	@Override
	double getAnimationY() {
		EnvironmentDiscrete2D env = getEnclosingEnvironment();
		// cell boundaries have no sense for animation, the precise coordinates are returned
		return (double) r * env.height / env.getRows();
	}

	@Override
	void formatAgentEnvironmentInfo(StringBuilder result) {
		result.append(Messages.Agent_row_).append(getR()).append(Utils.LINE_SEPARATOR);
		result.append(Messages.Agent_column_).append(getC()).append(Utils.LINE_SEPARATOR);
	}
}
